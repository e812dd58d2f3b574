/*
 * Provides a vertical Android view for browsing directories. It has a toolbar with create-folder
 * and go-up buttons, a row with a roots button and clickable path components, and a list of
 * entries in the current directory. Most navigation goes through navigateToFile, which hands the
 * target to the list view's navigation selector if one is set, and otherwise calls setCurrent.
 * setCurrent pushes the previous directory and its scroll position onto a back-history stack, then
 * setCurrentNoHistory lists the directory, rebuilds the path row, filters entries and fills the
 * list. Roots and the filter must be set before the first setCurrent, because entries are filtered
 * at listing time. The create and rename dialogs cast the context to ContentViewActivity, so the
 * view must live inside one.
 */
package com.solvenix.support;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.LinearLayoutCompat;

import com.solvenix.log.Syslog;
import com.solvenix.mileagetracker.ContentViewAnimator;
import com.solvenix.milesfortax.R;
import com.solvenix.ui.ButtonNames;
import com.solvenix.ui.ContentViewActivity;
import com.solvenix.ui.DialogButton;
import com.solvenix.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FileBrowser extends LinearLayout implements ButtonNames, AttrNamespace {
	/**
	 * Label text given to the text-only roots button built by createRootsButton.
	 */
	public static final String ROOTS = "roots:";
	/**
	 * Null until the first setCurrent or setRoot. After a failed listing with recovery on, it
	 * holds the nearest readable ancestor instead of the requested directory.
	 */
	private File current;
	/**
	 * Used by the roots button only when the roots list is empty; setRoot also makes it the only
	 * entry in roots.
	 */
	private File root;
	/**
	 * Choices shown by showRootSelector, in insertion order. addRoot appends without checking for
	 * duplicates.
	 */
	private List<File> roots = new ArrayList<File>();
	private FileBrowserListView listView;
	private HorizontalScrollView dirComponentScroller;
	private LinearLayout dirComponentDisplay;
	private ChangeDirectoryListener changeDirectoryListener;
	/**
	 * Back stack of visited directories; the last element is the most recent and is the one goBack
	 * pops.
	 */
	private List<FileBrowserHistory> history = new ArrayList<FileBrowserHistory>();
	private FileEntryFilter filter;
	/**
	 * When true, a directory that cannot be listed falls back to its nearest readable ancestor
	 * instead of leaving the list unchanged.
	 */
	private boolean recoversToExistingParent = true;
	/**
	 * Default name pre-filled in the create-folder dialog opened from the toolbar.
	 */
	private String newFolder = "New_Folder";
	private ImageButton createDirectoryButton;
	/**
	 * Kept as a field so renameFile can dismiss it, which means renameFile only works after
	 * askToRenameFile has assigned it.
	 */
	private AlertDialog renameFilePanel;
	private LinearLayout toolBar;
	/**
	 * When set, folder creation is handed to it instead of mkdirs, and the OK button then only
	 * requires a non-empty name.
	 */
	private CreateFolderDelegate createFolderDelegate;

	public FileBrowser(Context context) {
		this(context, null);
	}

	/**
	 * Child views are added in this order, which is also their vertical order: toolbar, path row,
	 * a 1dp border in the primary colour, then the list.
	 */
	public FileBrowser(Context context, AttributeSet attribs) {
		super(context, attribs);
		setOrientation(VERTICAL);
		toolBar = new LinearLayout(context);
		toolBar.setOrientation(HORIZONTAL);
		toolBar.setGravity(Gravity.END);
		AndroidLayoutUtil.setPaddingDips(toolBar, 5);
		addView(toolBar, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		{
			createDirectoryButton = new AppCompatImageButton(context);
			// A failure to load the icon is only logged; the button is still added without an
			// image.
			try {
				createDirectoryButton.setImageResource(R.drawable.ic_add_white_24dp);
			} catch (Exception e) {
				Syslog.e(e);
			}
			createDirectoryButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the parent and name of this File matter: the dialog pre-fills the name
					// and creates the folder in the same parent, which here is the current
					// directory.
					File newFile = new File(getCurrent(), newFolder);
					askToCreateFolderName(newFile, true);
				}
			});
		}

		// Despite the variable name, this button moves up to the parent directory.
		ImageButton optionsButton = new AppCompatImageButton(context);
		try {
			optionsButton.setImageResource(R.drawable.ic_arrow_upward_white_24dp);
		} catch (Exception e) {
			Syslog.e(e);
		}
		optionsButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoParentDirectory();
			}
		});

		// 40 dips converted to pixels, so both toolbar buttons are square.
		int size = AndroidLayoutUtil.toDips(context, 40);
		toolBar.addView(createDirectoryButton, new LinearLayout.LayoutParams(size, size));
		toolBar.addView(optionsButton, new LinearLayout.LayoutParams(size, size));

		LinearLayout pathSelectorRow = new LinearLayout(context);
		AndroidLayoutUtil.setPaddingDips(pathSelectorRow, 5);
		pathSelectorRow.setOrientation(HORIZONTAL);
		ImageButton rootSelectorButton = createRootsImageButton(context);
		rootSelectorButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Prefers the roots dialog; with no roots it jumps to the single root; with
				// neither set, the click does nothing.
				if (!roots.isEmpty()) {
					showRootSelector();
				} else if (root != null) {
					navigateToFile(root);
				}
			}
		});
		pathSelectorRow.addView(rootSelectorButton, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
		dirComponentScroller = new HorizontalScrollView(context);
		pathSelectorRow.addView(dirComponentScroller, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		addView(pathSelectorRow, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));

		dirComponentDisplay = new LinearLayout(context);
		dirComponentDisplay.setOrientation(HORIZONTAL);
		// The path components sit inside a horizontal scroller, so a deep path scrolls sideways
		// instead of wrapping.
		dirComponentScroller.addView(dirComponentDisplay, new LinearLayoutCompat.LayoutParams(MATCH_PARENT, MATCH_PARENT));

		{
			View border = new View(context);
			border.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
			addView(border, new LinearLayout.LayoutParams(MATCH_PARENT, AndroidLayoutUtil.toDips(context, 1)));
		}

		{
			listView = new FileBrowserListView(context);
			listView.setDividerHeight(AndroidLayoutUtil.toDips(context, 1));
			addView(listView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		}
	}

	public void setRecoversToExistingParent(boolean recoversToExistingParent) {
		this.recoversToExistingParent = recoversToExistingParent;
	}

	public void setSelectedFile(File selectedFile) {
		listView.setSelectedFile(selectedFile);
	}

	public void clearSelected() {
		listView.clearSelected();
	}

	public File getRoot() {
		return root;
	}

	public void setEnableCreateFolder(boolean enableCreateFolder) {
		createDirectoryButton.setVisibility(enableCreateFolder ? VISIBLE : GONE);
	}

	public void addRootIfAccessible(String rootDir) {
		addRootIfAccessible(new File(rootDir));
	}

	/**
	 * Anything missing, not a directory, or unreadable is silently skipped.
	 */
	public void addRootIfAccessible(File root) {
		if (root.exists() && root.isDirectory() && root.canRead()) {
			addRoot(root);
		}
	}

	public void setChangeDirectoryListener(ChangeDirectoryListener changeDirectoryListener) {
		this.changeDirectoryListener = changeDirectoryListener;
	}

	public void setSelectAll(boolean selectAll) {
		listView.setSelectAll(selectAll);
	}

	public List<File> getSelected() {
		return listView.getSelected();
	}

	public File getSingleSelectedFileOrNull() {
		return listView.getSingleSelectedFileOrNull();
	}

	public FileBrowserListView getListView() {
		return listView;
	}

	/**
	 * Routed through navigateToFile, so a navigation selector, if set, receives the reload.
	 * Without one, setCurrent adds no history entry here, because the path is unchanged.
	 */
	public void reloadCurrent() {
		navigateToFile(current);
	}

	public void setSingleSelectOnly(boolean singleSelectOnly) {
		listView.setSingleSelectOnly(singleSelectOnly);
	}

	public void setCheckBoxOnClickHandler(FileBrowserListView.FileEntryOnClickListener checkBoxOnClickHandler) {
		listView.setCheckBoxOnClickHandler(checkBoxOnClickHandler);
	}

	public File getCurrent() {
		return current;
	}

	/**
	 * This calls setCurrent directly and bypasses any navigation selector. At a filesystem root
	 * getParentFile is null, so nothing happens.
	 */
	public void gotoParentDirectory() {
		File currentDir = getCurrent();
		if (currentDir != null && currentDir.getParentFile() != null) {
			setCurrent(currentDir.getParentFile());
		}
	}

	public void setFileNavigationSelector(FileBrowserListView.FileNavigationSelector fileNavigationSelector) {
		listView.setFileNavigationSelector(fileNavigationSelector);
	}

	/**
	 * On OK, a name that trims to empty is ignored. With a delegate, the delegate gets the new
	 * folder and no reload happens here. Otherwise mkdirs runs; on failure the activity complains,
	 * and on success the list reloads and, if asked, the new folder is selected.
	 */
	public void askToCreateFolderName(final File folderName, final boolean selectAfterCreate) {
		ContentViewActivity contentViewActivity = ((ContentViewActivity) getContext());
		final ClearableEditText editText = new ClearableEditText(getContext());
		editText.setText(folderName.getName());
		editText.setSingleLine();
		LinearLayout content = new LinearLayout(getContext());
		AndroidLayoutUtil.setPaddingDips(content, 15);
		content.setOrientation(HORIZONTAL);
		content.addView(editText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		final AlertDialog panel = contentViewActivity.alert("Create Folder:", content,
				new DialogButton("OK") {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String name = editText.getText().trim();
						if (!StringUtil.isEmpty(name)) {
							File newFolder = new File(folderName.getParent(), name);
							if (createFolderDelegate != null) {
								createFolderDelegate.createFolder(newFolder);
							} else if (!newFolder.mkdirs()) {
								contentViewActivity.complain("Cannot create new folder " + newFolder);
							} else {
								reloadCurrent();
								if (selectAfterCreate) {
									setSelectedFile(newFolder);
								}
							}
						}
					}
				}, DialogButton.cancel());
		// The OK state is re-evaluated on every edit. The call at 256 sets it for the pre-filled
		// name, so an existing "New_Folder" starts with OK disabled.
		editText.addTextChangedListener(new TextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				checkToEnableRenameButton(panel, editText, folderName);
			}
		});
		checkToEnableRenameButton(panel, editText, folderName);
	}

	/**
	 * Disables the positive button for an empty name and, when there is no delegate, for a name
	 * already present in the same parent. For example, renaming "a.txt" while the text is still
	 * "a.txt" finds an existing file and keeps OK disabled. It does nothing while the dialog or
	 * its button is not yet available.
	 */
	private void checkToEnableRenameButton(AlertDialog panel, ClearableEditText editText, File folderName) {
		if (panel != null) {
			String value = editText.getText();
			Button button = panel.getButton(DialogInterface.BUTTON_POSITIVE);
			if (button != null) {
				if (createFolderDelegate != null) {
					button.setEnabled(!StringUtil.isEmpty(value));
				} else {
					button.setEnabled(!(StringUtil.isEmpty(value) || new File(folderName.getParent(), value).exists()));
				}
			}
		}
	}

	/**
	 * The keyboard action (Done, Search or Enter) and the OK button both submit the trimmed text
	 * through renameFile. Cancel only hides the keyboard, with an empty callback.
	 */
	public void askToRenameFile(File file, final Runnable successAction) {
		final ContentViewActivity contentViewActivity = ((ContentViewActivity) getContext());
		final ClearableEditText editText = new ClearableEditText(getContext());
		editText.setText(file.getName());
		editText.setSingleLine();
		LinearLayout content = new LinearLayout(getContext());
		AndroidLayoutUtil.setPaddingDips(content, 15);
		content.setOrientation(HORIZONTAL);
		LinearLayout border = new BorderLinearLayout(getContext());
		content.addView(border, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		border.addView(editText, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
		editText.requestTextFocus();
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// For IME actions the event can be null, so the key check is guarded. A hardware
				// Enter arrives as an ACTION_DOWN key event.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String inputText = editText.getText().trim();
					renameFile(contentViewActivity, file, inputText, successAction);
					return true;
				}

				return false;
			}
		});
		contentViewActivity.showKeyBoard(editText);
		// The dialog is stored in the shared field, so only the most recently opened rename dialog
		// can be dismissed by renameFile.
		renameFilePanel = contentViewActivity.alert("Rename: " + file.getName(), content,
				new DialogButton("OK") {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String inputText = editText.getText().trim();
						renameFile(contentViewActivity, file, inputText, successAction);
					}
				},
				new DialogButton("Cancel") {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						contentViewActivity.hideKeyBoard(new Runnable() {
							@Override
							public void run() {
							}
						});
					}

				});
		editText.addTextChangedListener(new TextChangeListener() {

			@Override
			public void afterTextChanged(Editable s) {
				checkToEnableRenameButton(renameFilePanel, editText, file);
			}
		});
		checkToEnableRenameButton(renameFilePanel, editText, file);
	}

	/**
	 * Dismisses the dialog first, then renames only after the keyboard has hidden. An empty name
	 * does nothing. A failed renameTo complains. On success the list reloads and successAction
	 * runs if it was given.
	 */
	private void renameFile(final ContentViewActivity contentViewActivity, final File file, final String value, final Runnable successAction) {
		renameFilePanel.dismiss();
		contentViewActivity.hideKeyBoard(new Runnable() {
			@Override
			public void run() {
				if (!StringUtil.isEmpty(value)) {
					File renamed = new File(file.getParent(), value);
					if (!file.renameTo(renamed)) {
						contentViewActivity.complain("Cannot rename file");
					} else {
						reloadCurrent();
						if (successAction != null)
							successAction.run();
					}
				}
			}
		});
	}

	/**
	 * Appends without any existence or duplicate check, unlike addRootIfAccessible.
	 */
	public void addRoot(File root) {
		roots.add(root);
	}

	public void setToolBarVisible(boolean visible) {
		if (visible) {
			toolBar.setVisibility(VISIBLE);
		} else {
			toolBar.setVisibility(GONE);
		}
	}

	private AppCompatImageButton createRootsImageButton(Context context) {
		AppCompatImageButton rootsButton = new AppCompatImageButton(context, null, android.R.attr.imageButtonStyle);
		rootsButton.setImageResource(R.drawable.ic_file_yellow_folder_icon);
		return rootsButton;
	}

	/**
	 * Compact text-only button with no minimum size, labelled with ROOTS.
	 */
	private AppCompatButton createRootsButton(Context context) {
		AppCompatButton rootsButton = new AppCompatButton(context, null, android.R.attr.imageButtonStyle);
		rootsButton.setMinWidth(0);
		rootsButton.setMinHeight(0);
		rootsButton.setAllCaps(false);
		rootsButton.setMaxLines(1);
		rootsButton.setText(ROOTS);
		return rootsButton;
	}

	/**
	 * Compact single-line button with a ripple background, used for each path component.
	 */
	private AppCompatButton createTinyButton(Context context) {
		AppCompatButton rootsButton = new AppCompatButton(context, null, android.R.attr.imageButtonStyle);
		rootsButton.setBackground(ContentViewAnimator.getAdaptiveRippleDrawable());
		rootsButton.setMinWidth(0);
		rootsButton.setMinHeight(0);
		rootsButton.setAllCaps(false);
		rootsButton.setMaxLines(1);
		return rootsButton;
	}

	/**
	 * Copies the elements into this view's own list, so later changes to the argument do not
	 * affect roots. It does not navigate.
	 */
	public void setRoots(List<File> roots) {
		FileBrowser.this.roots.clear();
		FileBrowser.this.roots.addAll(roots);
	}

	/**
	 * Keeps root1 first, then the remaining roots in the given order.
	 */
	public void setRoots(File root1, File... roots) {
		List<File> rootsNew = new ArrayList<>();
		rootsNew.add(root1);
		rootsNew.addAll(Arrays.asList(roots));
		setRoots(rootsNew);
	}

	/**
	 * Replaces every root with this one and navigates there, so any previous directory is pushed
	 * onto the history.
	 */
	public void setRoot(File root) {
		this.root = root;
		roots.clear();
		addRoot(root);
		setCurrent(root);
	}

	/**
	 * A null dir is ignored. A history entry is pushed only when there was a previous directory
	 * whose path string differs. The new directory always opens scrolled to the top.
	 */
	public void setCurrent(File dir) {
		if (roots.isEmpty()) {
			Syslog.fix("roots is empty call set roots before set current - must set the root/starting point for user");
		}
		if (dir != null) {
			if (current != null && !StringUtil.stringEquals(current.toString(), dir.toString())) {
				history.add(new FileBrowserHistory(current, listView.getFirstVisiblePosition()));
			}
			setCurrentNoHistory(dir, 0);
		}
	}

	/**
	 * listFiles returns null when the directory cannot be listed, and a Toast says whether it was
	 * missing or unreadable. With recovery on, the loop walks up past non-directories and
	 * unreadable directories to the first readable one. For example, if /a/b/c is missing, /a/b is
	 * missing and /a is readable, current becomes /a. If no ancestor qualifies, it returns with
	 * current set to the failed path and the list unchanged. The directory-change listener is only
	 * notified on a successful direct listing.
	 */
	private void setCurrentNoHistory(File nextCurrent, int pos) {
		this.current = nextCurrent;
		File[] contents = current.listFiles();
		if (contents == null) {
			if (current.exists()) {
				Syslog.w("no permission to " + current);
				Toast.makeText(getContext(), "No permission:\n" + nextCurrent, Toast.LENGTH_LONG).show();
			} else {
				Syslog.w("NO-EXIST " + current);
				Toast.makeText(getContext(), "Directory does not exist:\n" + nextCurrent, Toast.LENGTH_LONG).show();
			}
			if (recoversToExistingParent) {
				while (nextCurrent != null) {
					nextCurrent = nextCurrent.getParentFile();
					if (nextCurrent == null) {
						return;
					}
					if (!nextCurrent.isDirectory()) {
						continue;
					}
					if (nextCurrent.canRead()) {
						break;
					}
				}

				Toast.makeText(getContext(), "Setting to nearest parent:\n" + nextCurrent, Toast.LENGTH_LONG).show();
				this.current = nextCurrent;
				File[] files = nextCurrent.listFiles();
				buildDirectoryComponentView();
				createAndLoadEntries(pos, files);
			}
		} else {
			buildDirectoryComponentView();
			createAndLoadEntries(pos, contents);
			if (this.changeDirectoryListener != null) {
				changeDirectoryListener.directoryChanged(current);
			}
		}
	}

	/**
	 * The filter both decides inclusion (true keeps the entry) and may adjust the entry's
	 * behaviour. Entries keep listFiles order, and the list then scrolls to pos.
	 */
	private void createAndLoadEntries(int pos, File[] contents) {
		List<FileBrowserFileEntry> entryList = new ArrayList<FileBrowserFileEntry>();
		for (File f : Arrays.asList(contents)) {
			FileBrowserFileEntry newEntry = new FileBrowserFileEntry(f);
			if (this.filter != null) {
				if (this.filter.filterFileOrSetBehaviour(newEntry)) {
					entryList.add(newEntry);
				}
			} else {
				entryList.add(newEntry);
			}
		}
		listView.setFileEntryList(entryList);
		listView.setSelection(pos);
	}

	/**
	 * Collects current and its ancestors, stopping before the filesystem root, then reverses them
	 * so the top level comes first. For example, /sdcard/Download gives [Download, sdcard],
	 * reversed to "/ sdcard / Download". The filesystem root itself is reached through the roots
	 * button.
	 */
	private void buildDirectoryComponentView() {
		dirComponentDisplay.removeAllViews();
		List<File> fileList = new ArrayList<File>();
		File file = current;
		while (file.getParentFile() != null) {
			fileList.add(file);
			file = file.getParentFile();
		}
		Collections.reverse(fileList);
		for (File f : fileList) {
			PathSelector ps = new PathSelector(getContext(), f);
			dirComponentDisplay.addView(ps);
		}
		// scroll to the last path component once the new views have been measured
		dirComponentScroller.postDelayed(new Runnable() {
			@Override
			public void run() {
				dirComponentScroller.smoothScrollTo(dirComponentDisplay.getMeasuredWidth(), 0);
			}
		}, 0);
	}

	/**
	 * One path segment: a " / " label followed by a button named after the directory, which
	 * navigates there through navigateToFile.
	 */
	class PathSelector extends LinearLayout {
		File ff;
		TextView slash;
		AppCompatButton dirComp;

		public PathSelector(Context context, File f) {
			super(context);
			this.ff = f;
			setOrientation(HORIZONTAL);
			slash = new MyAppTextView(context);
			slash.setText(" / ");
			addView(slash);
			dirComp = createTinyButton(context);
			dirComp.setText(f.getName());
			addView(dirComp);
			dirComp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					navigateToFile(f);
				}
			});
		}
	}

	/**
	 * A visited directory plus the first visible list position, so goBack can restore the scroll.
	 */
	private static class FileBrowserHistory {
		File file;
		int pos;

		FileBrowserHistory(File file, int pos) {
			this.file = file;
			this.pos = pos;
		}
	}

	public boolean canGoBack() {
		return history.size() > 0;
	}

	/**
	 * Uses setCurrentNoHistory so that going back does not push a new entry. The entry is removed
	 * after navigating, and it is removed even if recovery lands on a different directory.
	 */
	public void goBack() {
		if (history.size() > 0) {
			FileBrowserHistory last = history.get(history.size() - 1);
			setCurrentNoHistory(last.file, last.pos);
			history.remove(history.size() - 1);
		}
	}

	public int getFirstVisiblePosition() {
		return listView.getFirstVisiblePosition();
	}

	public void setSelection(int selection) {
		listView.setSelection(selection);
	}

	/**
	 * The filter only applies to the next listing; entries already shown stay unfiltered until the
	 * directory is listed again.
	 */
	public void setFileFilter(FileEntryFilter filter) {
		this.filter = filter;
		if (current != null) {
			Syslog.fix("must call setFileFilter() before the setCurrent()  (setCurrent() will cause files to list w/o filter)");
		}
	}

	public static interface FileEntryFilter {
		boolean filterFileOrSetBehaviour(FileBrowserFileEntry entry);
	}

	public static interface ChangeDirectoryListener {
		void directoryChanged(File f);
	}

	public static interface CreateFolderDelegate {
		void createFolder(File file);
	}

	public void setCreateFolderDelegate(CreateFolderDelegate createFolderDelegate) {
		this.createFolderDelegate = createFolderDelegate;
	}

	public void setNewFolder(String newFolder) {
		this.newFolder = newFolder;
	}

	/**
	 * Breadcrumb clicks, the roots button and reloads go through here, so an installed navigation
	 * selector can take over from setCurrent.
	 */
	private void navigateToFile(File f) {
		if (listView.getFileNavigationSelector() != null) {
			listView.getFileNavigationSelector().navigateToFile(f);
		} else {
			setCurrent(f);
		}
	}

	/**
	 * Does nothing while the view is disabled. current must be non-null, because its path string
	 * is compared against each root to pre-check the matching one, and an index of -1 checks none.
	 * Choosing a root calls setCurrent directly, bypassing any navigation selector, and closes the
	 * dialog. The bounds check ignores any index outside the roots list.
	 */
	public void showRootSelector() {
		if (isEnabled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setTitle("Change directory");
			List<String> rootlist = new ArrayList<String>();
			int index = -1;
			String curDir = current.toString();
			int x = 0;
			for (File f : roots) {
				String fe = f.toString();
				rootlist.add(fe);
				if (StringUtil.stringEquals(fe, curDir))
					index = x;
				x++;
			}
			String[] ar = rootlist.toArray(new String[0]);
			builder.setSingleChoiceItems(ar, index,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int item) {
							if (item >= 0 && item < roots.size()) {
								setCurrent(roots.get(item));
								dialog.cancel();
							}
						}
					});
			builder.setCancelable(true);
			AlertDialog dia = builder.create();
			ContentViewActivity.setPanel(getContext(), dia);
			dia.show();
		}
	}

}
