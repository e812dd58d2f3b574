/*
 * Displays a list of files as rows with an icon, a name, a size or child count, a date,
 * permissions and a selection checkbox. setData wraps each File in a FileBrowserFileEntry and
 * passes the list to setFileEntryList, which sorts it with sortEntries by the current sortOrder
 * and builds a fresh ArrayAdapter whose rows are FileEntryView objects. Selection state lives on
 * the entries in records, not on the widgets, so methods that change it call updateViews to make
 * visible rows rebind. A tap either toggles selection or hands the file to the
 * FileNavigationSelector, and a long press makes one row the only selection and may open an action
 * dialog. In the layout editor the constructor fills the list with DesignModeFile objects instead.
 */
package com.solvenix.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.widget.AppCompatImageView;

import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.mileagetracker.FileBrowserActivity;
import com.solvenix.mileagetracker.control.ColorThemes;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.util.DateUtil;
import com.solvenix.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FileBrowserListView extends ListView {

	/**
	 * Only the comparator reads these values. An unrecognised value falls through every branch and
	 * sorts by name ascending.
	 */
	public static final int SORT_NAME_ASCENDING = 0;
	public static final int SORT_NAME_DESCENDING = 1;
	public static final int SORT_SIZE_ASCENDING = 2;
	public static final int SORT_SIZE_DESCENDING = 3;
	public static final int SORT_DATE_ASCENDING = 4;
	public static final int SORT_DATE_DESCENDING = 5;
	public static final int SORT_TYPE_ASCENDING = 6;
	public static final int SORT_TYPE_DESCENDING = 7;

	/**
	 * Shown in the count field when listing a directory returns null.
	 */
	public static final String PERMISSION = "no permission";
	/**
	 * Dimension resource ids that rows pass to setTextSizeFromDimension for the name line and for
	 * the smaller detail lines.
	 */
	public static final int LABEL_MEDIUM = R.dimen.edit_drive_label_medium;
	public static final int LABEL_SMALL = R.dimen.edit_drive_ItemLabel_FontSize_Tiny;

	/**
	 * The same list object is held by the adapter, so every change to selection on these entries
	 * shows after updateViews. setFileEntryList replaces it wholesale.
	 */
	private List<FileBrowserFileEntry> records = new ArrayList<FileBrowserFileEntry>();
	private ArrayAdapter<FileBrowserFileEntry> adapter;
	private int sortOrder = SORT_NAME_ASCENDING;
	/**
	 * Maps a MIME type to the package of the first activity that can view it, so the
	 * PackageManager query runs once per type. A type with no matching activity is never stored,
	 * so it is queried again on each bind.
	 */
	private final Map<String, String> seenDataTypes = new HashMap<>();
	private boolean singleSelectOnly;
	/**
	 * Read once when the view is built, so a later change to ColorThemes.darkBackground does not
	 * affect an existing list.
	 */
	private boolean darkBackGround = ColorThemes.darkBackground;
	/**
	 * Called when selection changes through a row tap, a checkbox tap or setSelectedFile. Long
	 * presses do not call it.
	 */
	private FileEntryOnClickListener panelOnClickListener;
	/**
	 * When null, row taps toggle selection instead of navigating.
	 */
	private FileNavigationSelector fileNavigationSelector;


	public interface FileNavigationSelector {
		void navigateToFile(File file);
	}

	public void clearSelected() {
		for (FileBrowserFileEntry fileBrowserFileEntry : records)
			fileBrowserFileEntry.setSelected(false);
		updateViews();
	}

	public interface FileEntryOnClickListener {
		void onClick(FileBrowserFileEntry entry);
	}

	public FileBrowserListView(Context context) {
		this(context, null);
	}

	/**
	 * isInEditMode is true only in the layout editor preview, where sample rows are built without
	 * touching storage.
	 */
	public FileBrowserListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode())
			createSample();
	}

	/**
	 * The result follows the current sorted display order and counts entries whose rows are off
	 * screen. It is a new list on each call and is empty when nothing is selected.
	 */
	public List<File> getSelected() {
		List<File> returnValue = new ArrayList<>();
		for (FileBrowserFileEntry fileBrowserFileEntry : records)
			if (fileBrowserFileEntry.isSelected())
				returnValue.add(fileBrowserFileEntry.getFile());
		return returnValue;
	}

	public void setSingleSelectOnly(boolean b) {
		this.singleSelectOnly = b;
	}

	/**
	 * Returns null both when nothing is selected and when two or more files are selected.
	 */
	public File getSingleSelectedFileOrNull() {
		List<File> selected = getSelected();
		if (selected.size() == 1)
			return selected.get(0);
		return null;
	}

	/**
	 * Despite the name, this listener also fires on row taps that toggle selection and from
	 * setSelectedFile.
	 */
	public void setCheckBoxOnClickHandler(FileEntryOnClickListener panelOnClickListener) {
		this.panelOnClickListener = panelOnClickListener;
	}

	/**
	 * Every entry whose file equals the argument, compared with File.equals, is selected and all
	 * others are cleared. The listener receives the last match and is not called when nothing
	 * matches.
	 */
	public void setSelectedFile(File file) {
		FileBrowserFileEntry fileBrowserFileEntry = null;
		for (FileBrowserFileEntry fileEntry : records)
			if (fileEntry.file.equals(file)){
				fileBrowserFileEntry = fileEntry;
				fileEntry.setSelected(true);
			} else
				fileEntry.setSelected(false);
		updateViews();
		if (panelOnClickListener != null && fileBrowserFileEntry != null)
		    panelOnClickListener.onClick(fileBrowserFileEntry);
	}

	private void createSample() {
		List<DesignModeFile> fakeList = new ArrayList<DesignModeFile>();
		fakeList.add(new DesignModeFile("path/Directory", false, false, true, false));
		fakeList.add(new DesignModeFile("path/Directory", true, true, true, false));
		fakeList.add(new DesignModeFile("path/Not-Directory-or-File", true, true, false, false));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.csv", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.pdf", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.html", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.txt", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.zip", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.dat", true, true, false, true));
		fakeList.add(new DesignModeFile("path/ReadWriteFile.json", true, true, false, true));
		fakeList.add(new DesignModeFile("path/NoReadWriteFile.csv", false, false, false, true));
		fakeList.add(new DesignModeFile("path/NoReadWriteFile.pdf", false, false, false, true));

		List<FileBrowserFileEntry> fileEntries = new ArrayList<FileBrowserFileEntry>();
		for (DesignModeFile designModeFile : fakeList) {
			FileBrowserFileEntry fileEntry = null;
			fileEntry = new FileBrowserFileEntry(designModeFile);
			fileEntries.add(fileEntry);
		}
		setFileEntryList(fileEntries);
	}

	/**
	 * Update the file list with the content of the given <b>List<File></b>
	 * @param files is the List of File objects to display
	 */
	public void setData(List<File> files) {
		// Builds new entries, so the selection state and directory counts of the previous list are
		// not carried over.
		List<FileBrowserFileEntry> fileEntries = new ArrayList<FileBrowserFileEntry>();
		for (File file : files) {
			FileBrowserFileEntry fileEntry = null;
			fileEntry = new FileBrowserFileEntry(file);
			fileEntries.add(fileEntry);
		}
		setFileEntryList(fileEntries);
	}

	/**
	 * Sorts the list in place, so the caller's list is reordered too.
	 */
	private void sortEntries(List<FileBrowserFileEntry> fileList) {
		Collections.sort(fileList, new Comparator<FileBrowserFileEntry>() {

			// Returns the text from the last dot, including the dot, so "a.tar.gz" gives ".gz". A
			// name with no dot, or whose only dot is at index 0 such as ".hidden", gives "" and
			// sorts with extensionless files.
			String getExtension(FileBrowserFileEntry fileEntry) {
				String name = fileEntry.getName();
				int extensionPosition = name.lastIndexOf(".");
				if (extensionPosition > 0)
					return name.substring(extensionPosition);
				return "";
			}

			public int compare(FileBrowserFileEntry file1, FileBrowserFileEntry file2) {
				// Directories come before non-directories under every sort order, including the
				// descending ones.
				if (file1.isDirectory() && !file2.isDirectory())
					return -1;
				else if (!file1.isDirectory() && file2.isDirectory())
					return 1;
				// Files of equal size fall through to the name comparison at the end.
				if (sortOrder == SORT_SIZE_ASCENDING) {
					if (file1.length() > file2.length())
						return 1;
					if (file1.length() < file2.length())
						return -1;
				} else if (sortOrder == SORT_SIZE_DESCENDING) {
					if (file1.length() > file2.length())
						return -1;
					if (file1.length() < file2.length())
						return 1;
				} else if (sortOrder == SORT_DATE_ASCENDING) {
					// SORT_DATE_ASCENDING puts the larger lastModified first, and
					// SORT_DATE_DESCENDING the smaller first. Equal times return 0 here with no
					// name tie-break, unlike the size and type orders.
					if (file1.lastModified() > file2.lastModified())
						return -1;
					if (file1.lastModified() < file2.lastModified())
						return 1;
					return 0;
				} else if (sortOrder == SORT_DATE_DESCENDING) {
					if (file1.lastModified() > file2.lastModified())
						return 1;
					if (file1.lastModified() < file2.lastModified())
						return -1;
					return 0;
				} else if (sortOrder == SORT_TYPE_ASCENDING) {
					// String.compareTo is case-sensitive, so ".PDF" sorts before ".csv". Equal
					// extensions fall through to name ascending.
					int result = getExtension(file1).compareTo(getExtension(file2));
					if (result != 0)
						return result;
				} else if (sortOrder == SORT_TYPE_DESCENDING) {
					// Only unequal extensions are reversed. Files with the same extension still
					// fall through to name ascending.
					int result = getExtension(file1).compareTo(getExtension(file2));
					if (result != 0)
						return -result;
				} else if (sortOrder == SORT_NAME_DESCENDING)
					return file2.getName().compareTo(file1.getName());
				// by default (for name as well) - ascending
				return file1.getName().compareTo(file2.getName());
			}
		});
	}

	/**
	 * The list is adopted without copying, so later changes to the caller's list change records. A
	 * new adapter is built on each call. Its layout resource of 0 is never inflated because
	 * getView is overridden.
	 */
	public void setFileEntryList(List<FileBrowserFileEntry> fileEntries) {
		sortEntries(fileEntries);
		records = fileEntries;
		adapter = new ArrayAdapter<FileBrowserFileEntry>(getContext(), 0, records) {

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				FileEntryView view;
				// This adapter creates only FileEntryView rows, so a recycled view can be cast.
				if (convertView == null) {
					view = new FileEntryView(getContext());
				} else {
					view = (FileEntryView) convertView;
				}
				// Rebinding on every call is required. A recycled row still holds the previous
				// entry, checkbox state and enabled state.
				view.setData(records.get(position));
				return view;
			}
		};
		setAdapter(adapter);
	}

	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * Re-sorting rebuilds the adapter, which would reset the scroll position. Restoring the first
	 * visible index keeps the same row index on screen, though after a re-sort a different entry
	 * may occupy it.
	 */
	public void setSortOrder(int sortOrder) {
		if (this.sortOrder != sortOrder) {
			this.sortOrder = sortOrder;
			int displayPosition = getFirstVisiblePosition();
			setFileEntryList(records);
			setSelection(displayPosition);
		}
	}

	public void setFileNavigationSelector(FileNavigationSelector fileNavigationSelector) {
		this.fileNavigationSelector = fileNavigationSelector;
	}

	public FileNavigationSelector getFileNavigationSelector() {
		return fileNavigationSelector;
	}

	/**
	 * Chooses an icon in this order: directory, then known extensions, then text files, then the
	 * icon of the app that views the file's MIME type. Anything that is neither a directory nor a
	 * regular file gets the chip icon, and any exception falls back to the plain icon.
	 */
	public void setImageIconResourceDrawable(AppCompatImageView appCompatImageView, File file) {
		int resourceId = R.drawable.ic_file_light_plain_more_lines;
		try {
			if (file.isDirectory()) {
				appCompatImageView.setImageResource(R.drawable.ic_file_yellow_folder_icon);
			} else if (file.isFile()) {
				// Lowercasing makes "REPORT.PDF" match ".pdf".
				String fileName = file.getName().toLowerCase();
				if (fileName.endsWith(".pdf")) {
					appCompatImageView
							.setImageResource(darkBackGround ? R.drawable.ic_file_light_adobe_pdf_icon_01
									: R.drawable.ic_file_adobe_pdf_icon_01);
				} else if (fileName.endsWith(".csv")) {
					appCompatImageView
							.setImageResource(darkBackGround ? R.drawable.ic_file_light_csvfile_icon_02
									: R.drawable.ic_file_csvfile_icon_02);
				} else if (fileName.endsWith(".zip") || fileName.endsWith(".jar")) {
					appCompatImageView
							.setImageResource(darkBackGround ? R.drawable.ic_file_light_with_zipper
									: R.drawable.ic_file_with_zipper);
				} else if (fileName.endsWith(".html") || fileName.endsWith(".htm")) {
					appCompatImageView
							.setImageResource(darkBackGround ? R.drawable.ic_file_light_html_icon_03
									: R.drawable.ic_file_html_icon_03);
				} else if (FileUtils.isTextFile(fileName))
					appCompatImageView
							.setImageResource(darkBackGround ? R.drawable.ic_file_light_plain_more_lines
									: R.drawable.ic_file_plain_more_lines);
				else {
					// For other extensions the icon comes from the first app that resolves an
					// ACTION_VIEW intent for the MIME type.
					String fileExtension = FileUtils.getExtensionFromFileName(fileName);
					MimeTypeMap mime = MimeTypeMap.getSingleton();
					String mimeType = mime.getMimeTypeFromExtension(fileExtension);
					if (mimeType == null) {
						appCompatImageView
								.setImageResource(darkBackGround ? R.drawable.ic_file_light_plain_more_lines
										: R.drawable.ic_file_plain_more_lines);
					} else {
						String packageName = seenDataTypes.get(mimeType);
						if (packageName == null) {
							Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
							intent.setType(mimeType);
							PackageManager manager = getContext().getPackageManager();
							// MATCH_DEFAULT_ONLY limits results to activities that accept the
							// default category. Only the first result is used.
							List<ResolveInfo> intentList = manager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
							if (!intentList.isEmpty()) {
								ResolveInfo resolveInfo = intentList.get(0);
								ActivityInfo activityInfo = resolveInfo.activityInfo;
								ApplicationInfo applicationInfo = activityInfo.applicationInfo;
								packageName = applicationInfo.packageName;
								seenDataTypes.put(mimeType, packageName);
							}
						}
						// A package that cannot be found falls through to the plain icon. The
						// return skips that fallback when an app icon was set.
						if (packageName != null) {
							try {
								PackageManager manager = getContext().getPackageManager();
								appCompatImageView.setImageDrawable(manager.getApplicationIcon(packageName));
								return;
							} catch (PackageManager.NameNotFoundException e) {
							}
						}
						appCompatImageView
								.setImageResource(darkBackGround ? R.drawable.ic_file_light_plain_more_lines
										: R.drawable.ic_file_plain_more_lines);
					}
				}
			} else
				appCompatImageView.setImageResource(darkBackGround ? R.drawable.ic_file_light_device_chip_icon
						: R.drawable.ic_file_device_chip_icon);
		} catch (Exception e) {
			// The light variant here is resourceId, which holds the same plain light icon.
			appCompatImageView.setImageResource(darkBackGround ? resourceId
					: R.drawable.ic_file_plain_more_lines);
		}
	}

	/**
	 * One row: icon, then a text column with the name line above the size and date/permissions
	 * line, then the checkbox at the end. The adapter reuses a row for other entries through
	 * setData.
	 */
	private class FileEntryView extends LinearLayout {
		/**
		 * Separates the modified date from the permission string, as in "date  |  rw-".
		 */
		public static final String DIVIDER_PIPE = "  |  ";
		private AppCompatImageView icon;
		private MyAppTextView displayName;
		private MyAppTextView fileCountOrSize;
		private MyAppTextView otherInfo;
		private FileBrowserFileEntry data;
		private CheckBox selectCheckBox;

		public FileEntryView(final Context context) {
			super(context);
			setOrientation(HORIZONTAL);

			icon = new AppCompatImageView(context);
			AndroidLayoutUtil.setPaddingDips(icon, 5);
			AndroidLayoutUtil.setPaddingDips(this, 10, 5, 10, 5);
			// The icon is a 30dp square.
			int dipView = AndroidLayoutUtil.toDips(context, 30);
			addView(icon, new LinearLayout.LayoutParams(dipView, dipView));

			LinearLayout textPanel = new LinearLayout(context);
			textPanel.setOrientation(LinearLayout.VERTICAL);
			// Weight 1 lets the text column take the width left over after the icon and checkbox.
			addView(textPanel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			LinearLayout pt1 = new LinearLayout(context);
			pt1.setOrientation(HORIZONTAL);
			textPanel.addView(pt1, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			displayName = new MyAppTextView(context);
			AndroidLayoutUtil.setTextSizeFromDimension(displayName, LABEL_MEDIUM);
			pt1.addView(displayName, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

			// Added to the row itself, not to pt1, and after the text panel, so it sits at the
			// right edge.
			selectCheckBox = new MyAppCheckBox(context);
			addView(selectCheckBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout pt2 = new LinearLayout(context);
			pt2.setOrientation(HORIZONTAL);
			textPanel.addView(pt2, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			fileCountOrSize = new MyAppTextView(context);
			AndroidLayoutUtil.setTextSizeFromDimension(fileCountOrSize, LABEL_SMALL);

			pt2.addView(fileCountOrSize, new LinearLayout.LayoutParams(0,
					ViewGroup.LayoutParams.WRAP_CONTENT, 1));

			otherInfo = new MyAppTextView(context);
			AndroidLayoutUtil.setPaddingDips(otherInfo, 0, 5, 0, 5);
			AndroidLayoutUtil.setTextSizeFromDimension(otherInfo, LABEL_SMALL);

			pt2.addView(otherInfo, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));

			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Once any entry is selected, taps keep toggling selection instead of
					// navigating, even on rows whose checkbox is unchecked.
					if (anyIsChecked() || fileNavigationSelector == null) {
						selectCheckBox.setChecked(!selectCheckBox.isChecked());
						// setChecked does not fire the checkbox's OnClickListener, so the new
						// state is propagated explicitly.
						doSilentClick();
					} else
						fileNavigationSelector.navigateToFile(data.file);
				}
			});

			setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A directory becomes the only selection and, inside FileBrowserActivity, its
					// space usage is shown.
					if (data.file.isDirectory()) {
						clearSelected();
						selectCheckBox.setChecked(true);
						data.setSelected(true);

						Context ctx = getContext();
						if (ctx instanceof FileBrowserActivity)
							((FileBrowserActivity)ctx).showSpaceUsed(Collections.singletonList(data.file));
					} else if (context instanceof FileBrowserActivity) {
						// In FileBrowserActivity a file becomes the only selection before the
						// dialog opens, so the chosen action applies to this file alone.
						clearSelected();
						selectCheckBox.setChecked(true);
						data.setSelected(selectCheckBox.isChecked());
						showListPreference((FileBrowserActivity) context);
					} else {
						// clearSelected clears only the entries. This checkbox is read before any
						// rebind, so the toggle flips its previous visual state and a row that was
						// already selected ends up unselected.
						clearSelected();
						selectCheckBox.setChecked(!selectCheckBox.isChecked());
						data.setSelected(selectCheckBox.isChecked());
					}
					// Returning true consumes the long press, so no tap follows it.
					return true;
				}

				// List positions map in order to the activity calls below. Position 0 is only
				// pre-highlighted and nothing runs until the user picks an item. The dialog is
				// handed to ContentViewActivity.setPanel after showing, and a pick calls
				// dismissPanel before running its action.
				private void showListPreference(FileBrowserActivity fileBrowserActivity) {
					AlertDialog.Builder builder = new AlertDialog.Builder(FileEntryView.this.getContext());
					final String[] leaveOptions = new String[] {"View Text", "View HTML",
							"Rename ...", "Copy to ...", "Move to ...", "Delete ..." };
					builder.setTitle("Select Action");
					builder.setSingleChoiceItems(leaveOptions, 0, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContentViewActivity.dismissPanel(context);
							switch (which) {
								case 0:
									fileBrowserActivity.viewText();
									break;
								case 1:
									fileBrowserActivity.viewHtml();
									break;
								case 2:
									fileBrowserActivity.renameSelectedFiles();
									break;
								case 3:
									// copy
									fileBrowserActivity.executeMoveOrCopy(2);
									break;
								case 4:
									// move
									fileBrowserActivity.executeMoveOrCopy(1);
									break;
								case 5:
									fileBrowserActivity.deleteSelectedFiles();
									break;
							}
						}
					});
					AlertDialog dialog = builder.create();
					dialog.setCancelable(true);
					dialog.show();
					ContentViewActivity.setPanel(FileEntryView.this.getContext(), dialog);
				}
			});

			// The checkbox has already toggled itself, so its new state only needs to be copied to
			// the entry.
			selectCheckBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doSilentClick();
				}
			});

			// The ripple background is skipped in the layout editor preview.
			if (!isInEditMode())
				setBackground(ContentViewAnimator.getAdaptiveRippleDrawable(
						Color.GRAY, Color.DKGRAY));
		}

		/**
		 * In single-select mode the new state is saved, every entry is cleared, and the state is
		 * restored on this row. For example, with A selected, tapping B leaves only B selected.
		 * setSelectAll also cleared this row's entry, which the next step sets again.
		 */
		private void doSilentClick() {
			if (singleSelectOnly) {
				boolean isChecked = selectCheckBox.isChecked();
				setSelectAll(false);
				selectCheckBox.setChecked(isChecked);
			}
			data.setSelected(selectCheckBox.isChecked());
			if (panelOnClickListener != null)
				panelOnClickListener.onClick(data);
		}

		/**
		 * Runs on every bind, including when a recycled row is given a different entry.
		 */
		public void setData(FileBrowserFileEntry data) {
			this.data = data;
			updatePanel();
		}

		private void updatePanel() {
			File file = data.file;
			displayName.setText(file.getName());
			// An existing file that cannot be read is marked uncheckable. Nothing here sets it
			// back to checkable.
			if (file.exists() && !file.canRead())
				data.setCheckable(false);

			setImageIconResourceDrawable(icon, file);

			if (data.isCheckable()) {
				otherInfo.setEnabled(true);
				fileCountOrSize.setEnabled(true);
				displayName.setEnabled(true);
				selectCheckBox.setEnabled(true);
				setEnabled(true);
				icon.clearColorFilter();
			} else {
                // An unreadable entry's row, texts and checkbox are disabled, and its icon is
                // tinted with the disabled text colour.
                int colorDisabled = ColorThemes.regularDisabledTextColor;
                otherInfo.setEnabled(false);
                fileCountOrSize.setEnabled(false);
                displayName.setEnabled(false);
                selectCheckBox.setEnabled(false);
                setEnabled(false);
                icon.setColorFilter(colorDisabled);
			}

			if (file.isDirectory()) {
				// The flag is set before the listing runs, so later binds reuse fileCount instead
				// of listing again. If the context is not an Activity the flag is still set, and
				// later binds show whatever fileCount already holds.
				if (!data.dirSizeComputed) {
					Context ctx = getContext();
					data.dirSizeComputed = true;
					if (ctx instanceof Activity) {
						Activity activity = (Activity) ctx;
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								String[] files = data.file.list();
								// File.list returns null when the directory cannot be listed. -1
								// records that case for displayFileCount.
								if (files == null)
									data.fileCount = -1; // indicates no permission
								else
									data.fileCount = files.length;
								displayFileCount();
							}
						});
					}
				} else
					displayFileCount();
			} else {
				// FileUtils.getFileSizeString formats the entry's length for display.
				String fileSize = "size: " + FileUtils.getFileSizeString(data.length());
				fileCountOrSize.setText(fileSize);
			}

			// Syncs the recycled checkbox with this entry's stored selection.
			selectCheckBox.setChecked(data.isSelected());

			// Builds a three-character string such as "rw-", using "-" for each missing
			// permission.
			String permissions = (file.canRead() ? "r" : "-") +
					(file.canWrite() ? "w" : "-") + (file.canExecute() ? "x": "-");
			// The month is not zero-padded, the day is zero-padded, and the time uses a 12-hour
			// clock with an AM/PM marker.
			String permissionsAndLastModified = DateUtil.format("M/dd/yyyy h:mm:ss a",
					data.lastModified()) + DIVIDER_PIPE + permissions;
			otherInfo.setText(permissionsAndLastModified);

		}

		/**
		 * A negative count shows PERMISSION, and 1 uses the singular. Every other value, including
		 * 0, shows as "N files". Subdirectories are included in the count because File.list
		 * returns every name.
		 */
		private void displayFileCount() {
			if (data.fileCount < 0) // indicates no permission
				fileCountOrSize.setText(PERMISSION);
			else if (data.fileCount == 1)
				fileCountOrSize.setText("1 file");
			else
				fileCountOrSize.setText(data.fileCount + " files");
		}
	}

	/**
	 * Checks the entries rather than the widgets, so a selected row that is off screen still
	 * counts.
	 */
	private boolean anyIsChecked() {
		for (FileBrowserFileEntry fileEntry : records)
			if (fileEntry.isSelected())
				return true;
		return false;
	}

	/**
	 * adapter is null until setFileEntryList has run once.
	 */
	public void updateViews() {
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


	/**
	 * Selects uncheckable entries too, since setSelected is applied to every entry.
	 */
	public void setSelectAll(boolean doSelectAll) {
		for (FileBrowserFileEntry fileBrowserFileEntry : records)
			fileBrowserFileEntry.setSelected(doSelectAll);
		updateViews();
	}

	/**
	 * Overrides the File queries with fixed constructor flags, so the preview can show
	 * directories, readable files, unreadable files and entries that are neither a file nor a
	 * directory. exists is true when any flag is set, and canExecute is always false.
	 */
	private static class DesignModeFile extends File {

		boolean canRead;
		boolean canWrite;
		boolean isDirectory;
		boolean isFile;

		DesignModeFile(String pathname, boolean canRead, boolean canWrite, boolean isDirectory, boolean isFile) {
			super(pathname);
			this.canRead = canRead;
			this.canWrite = canWrite;
			this.isDirectory = isDirectory;
			this.isFile = isFile;
		}

		@Override
		public boolean exists() {
			return isDirectory || isFile || canWrite || canRead;
		}

		@Override
		public boolean isDirectory() {
			return isDirectory;
		}

		@Override
		public boolean isFile() {
			return isFile;
		}

		@Override
		public boolean canRead() {
			return canRead;
		}

		@Override
		public boolean canWrite() {
			return canWrite;
		}

		@Override
		public boolean canExecute() {
			return false;
		}
	}
}
