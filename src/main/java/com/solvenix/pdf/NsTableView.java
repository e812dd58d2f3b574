/*
 * Lays out cells on a grid of rows and columns and draws them into a PDF page, with a header
 * paragraph above the grid and a footer paragraph below it. Rows (NsTableRow) hold cells
 * (NsTableCell). computeInitialPreferredDimensions measures changed cells, places each cell on the
 * grid while honouring row and column spans, and derives preferred and minimum extents for each
 * grid column and row. computeViewHeight then may stretch resizable columns to the available
 * width, positions every cell, and sizes the table including header and footer. renderPdf draws
 * the header, then the cells with their borders, then the footer; the grid lists and the
 * placed-cell list are rebuilt on each measure pass.
 */
package com.solvenix.pdf;

import java.util.ArrayList;

public class NsTableView extends NsView {

	/**
	 * Every placed cell in row-then-column order, rebuilt by allocateGrids; it stays null until
	 * the first measure pass.
	 */
	private ItemList<NsTableCell>	processed;

	/**
	 * Creates an empty row, appends it after the existing rows and returns it so cells can be
	 * added to it.
	 */
	public NsTableRow createTableRow() {
		final NsTableRow row = new NsTableRow(context);
		this.rows.add(row);

		return row;
	}

	/**
	 * When positive, copied with currentFont into each cell created afterwards; at zero, new cells
	 * keep their own font.
	 */
	protected int					currentFontSize;
	protected NsFont				currentFont;

	/**
	 * Vertical space added between grid rows in the preferred height.
	 */
	private float					vGap				= 0;
	/**
	 * Horizontal space added between grid columns, both when measuring and when stretching
	 * columns.
	 */
	private float					hGap				= 0;
	private float					border				= 0;
	private final NsParagraphView	header;
	private final NsParagraphView	footer;
	/**
	 * Rows in insertion order; each row's position in this list is its grid row index in
	 * allocateGrids.
	 */
	private final ItemList<NsTableRow> rows				= new ItemList<NsTableRow>();
	/**
	 * One grid entry per column index, built by allocateGrids; cell start and stop lookups index
	 * into it.
	 */
	private ItemList<NsTableGrid>	gridCols			= new ItemList<NsTableGrid>();
	private ItemList<NsTableGrid>	gridRows			= new ItemList<NsTableGrid>();

	public NsTableView(NsContext context) {
		super(context);
		// The header is centred; the footer keeps the paragraph default.
		header = new NsParagraphView(context).setAlignment(NsView.MIDDLE);
		footer = new NsParagraphView(context);
		// The table starts by wrapping its content, so computeViewHeight does not stretch columns
		// unless the width setting is changed.
		wSetting = WRAP_CONTENT;
		header.setAlignment(NsView.MIDDLE);
	}

	/**
	 * Measures only rows flagged as modified and, inside them, only modified cells, then clears
	 * the row flag. The grid passes must run in this order: allocateGrids assigns cell positions
	 * and grids, computeWidthProperties and computeHeightProperties read those positions, and
	 * computeResizableGridCols2 reads the spans.
	 */
	@Override
	protected void computeInitialPreferredDimensions() {
		header.computeInitialPreferredDimensions();
		footer.computeInitialPreferredDimensions();
		for (NsTableRow row : rows) {
			if (row.isModified()) {
				for (NsTableCell col : row.getColumns()) {
					if (col.isModified()) {
						col.computeInitialPreferredDimensions();
					}
				}
				row.setModified(false);
			}
		}
		allocateGrids();
		computeWidthProperties();
		computeResizableGridCols2();
		computeHeightProperties();
	}

	/**
	 * Assigns rowStart and colStart to each cell, builds the column and row grids, and marks
	 * columns that must keep their measured width. A cell's row is the index of its row in rows.
	 * Its column starts at zero and moves right past any already placed cell that still covers the
	 * current row at that column. The cell placed just before it in the same row is in processed
	 * too, so the same loop moves later cells past it. Example: row 0 has A (colSpan 2, rowSpan 2)
	 * and B; A goes to column 0 and B to column 2. In row 1, cell C is pushed past A to column 2.
	 */
	private void allocateGrids() {

		processed = new ItemList<NsTableCell>();
		int gridCols_max = 0;
		int gridRows_max = 0;
		// Largest colSpan seen; the column-locking pass below runs only when some cell spans more
		// than one column.
		int maxSpans = 0;

		int aY = 0;
		for (NsTableRow tr : rows) {
			int aX = 0;
			for (NsTableCell newCell : tr.getColumns()) {

				if (newCell.colSpan > maxSpans) {
					maxSpans = newCell.colSpan;
				}

				newCell.rowStart = aY;
				if (gridRows_max < newCell.rowStop()) {
					gridRows_max = newCell.rowStop();
				}

				// make adjustment if this cell heads down on another cell..
				boolean moved = true;
				while (moved) {
					moved = false;
					for (NsTableCell lev2 : processed) {
						if (lev2.rowStop() > aY && lev2.colStart == aX) {
							aX = lev2.colStop();
							moved = true;
						}
					}
				}

				newCell.colStart = aX;
				if (gridCols_max < newCell.colStop()) {
					gridCols_max = newCell.colStop();
				}

				processed.add(newCell); // add in order so that we can compensate for spans
			}

			aY += 1;
		}

		// add the GridCols...
		gridCols = new ItemList<NsTableGrid>();
		gridRows = new ItemList<NsTableGrid>();
		// Grid counts are the furthest column and row stop, so every cell's span fits inside the
		// grid lists.
		extend(gridCols, gridCols_max);
		extend(gridRows, gridRows_max);
		// Each cell is registered only with the grid of its last column and last row. The width
		// and height passes read it there, once all of its earlier grids have a start position.
		for (NsTableCell cell : processed) {
			gridCols.get(cell.colStop() - 1).add(cell);
			gridRows.get(cell.rowStop() - 1).add(cell);
		}

		// Add in the column grid attributes (if any conditions can be met).

		if (maxSpans > 1) {
			// Works from narrow spans to wider ones, so a fixed or non-resizable cell that covers
			// a single column locks that column first. Wider fixed cells then lock a column only
			// when exactly one of their columns is still resizable. Cells whose span equals
			// maxSpans are not visited.
			for (int aSpan = 1; aSpan < maxSpans; aSpan++) {
				for (NsTableCell cell : processed) {
					if (cell.colSpan == aSpan && (cell.wSetting == NsViewAttr.FIXED || !cell.resizeable)) {
						final ItemList<NsTableGrid> allowedCols = new ItemList<NsTableGrid>();
						for (int aCol = 0; aCol < cell.colSpan; aCol++) {
							NsTableGrid col = gridCols.get(cell.colStart + aCol);
							if (col.resizable) {
								allowedCols.add(col);
							}
						}

						// if we found exactly one, then set it to not resize.
						if (allowedCols.size() == 1) {
							allowedCols.getFirst().resizable = false;
						}
					}
				}
			}

		}

	}

	/**
	 * Appends new grids until the list holds count entries; entries already present are kept.
	 */
	private void extend(ItemList<NsTableGrid> tableGrids, int count) {
		for (int aX = tableGrids.size(); aX < count; aX++) {
			tableGrids.add(new NsTableGrid());
		}
	}

	/**
	 * This 1st version attempts to account for resizableColumns that contain rowSpan cells.
	 */
	void computeResizableGridCols1() {

		// For each grid column and grid row, gathers the positive-weight cells that pass the row
		// test and sums their weight. The column weight becomes the largest weight * colSpan /
		// groupWeight among those cells that also pass the column test.
		for (int aGrid = 0; aGrid < gridCols.size(); aGrid++) {
			NsTableGrid tGrid = gridCols.get(aGrid);
			tGrid.gWeight = 0f;
			for (int bGrid = 0; bGrid < gridRows.size(); bGrid++) {
				ItemList<NsTableCell> tCells = new ItemList<NsTableCell>(gridCols.size());

				// Grab all cells that cross the current grid..and add up their total weight
				float groupWeight = 0;
				for (NsTableCell cell : processed) {
					if (cell.rowStart >= bGrid && bGrid < cell.rowStart + cell.rowSpan) {
						if (cell.weight > 0) {
							tCells.add(cell);
							groupWeight += cell.weight;
						}
					}
				}

				if (groupWeight > 0) {
					for (NsTableCell cell : tCells) {
						if (cell.colStart >= aGrid && aGrid < cell.colStart + cell.colSpan) {
							if (cell.weight > 0) {
								float adjWeight = cell.weight * cell.colSpan / groupWeight;
								if (adjWeight > tGrid.gWeight) {
									tGrid.gWeight = adjWeight;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The 2nd version uses a matrix to factor out spreading/stretching column widths...then collapses into a list of weighting factor per
	 * column to allow layout calculation
	 */
	void computeResizableGridCols2() {
		// Builds a rowCount x colCount matrix, normalises each row so its weights sum to 1, and
		// then sets each column's gWeight to the largest value in that column. A spanning cell
		// writes its full weight into every box it covers. Example: in a row with weights 1 and 3
		// the boxes become 0.25 and 0.75. A single colSpan 2 cell of weight 2 gives 0.5 in each
		// box.
		final int rowCount = gridRows.size();
		final int colCount = gridCols.size();
		float[][] boxWeights = new float[rowCount][colCount];

		// Spread the matrix out
		for (NsTableCell aCell : processed) {
			for (int cGrid = 0; cGrid < aCell.colSpan; cGrid++) {
				for (int bGrid = 0; bGrid < aCell.rowSpan; bGrid++) {
					// Later cells overwrite the boxes of earlier ones when their spans overlap.
					boxWeights[aCell.rowStart + bGrid][aCell.colStart + cGrid] = aCell.weight;
				}
			}
		}

		// Go through the matrix row by row and adjust each row if needed
		for (int bGrid = 0; bGrid < rowCount; bGrid++) {

			// Sum the weights across this row
			float sumBoxWeights = 0;
			for (int aGrid = 0; aGrid < colCount; aGrid++) {
				sumBoxWeights += boxWeights[bGrid][aGrid];
			}

			// don't bother adjusting if there is no weight in this row
			if (sumBoxWeights > 0) {
				for (int aGrid = 0; aGrid < colCount; aGrid++) {
					boxWeights[bGrid][aGrid] /= sumBoxWeights;
				}
			}
		}

		// now that the matrix is adjusted...calculate the GridCols info
		// use the MAX weighting from the rows (per column)
		for (int aGrid = 0; aGrid < colCount; aGrid++) {

			float maxWeight = 0;
			for (int bGrid = 0; bGrid < rowCount; bGrid++) {
				if (boxWeights[bGrid][aGrid] > maxWeight) {
					maxWeight = boxWeights[bGrid][aGrid];
				}
			}

			gridCols.get(aGrid).gWeight = maxWeight;
		}
	}

	void computeResizableGridCols3() {

		// Raises the gWeight of a cell's last column or last row to the cell's weight when the
		// cell's width or height setting is RESIZE_TO_FIT.
		for (NsTableCell aCell : processed) {
			if (aCell.wSetting == NsViewAttr.RESIZE_TO_FIT) {
				NsTableGrid tCol = aCell.getColStop();
				if (aCell.weight > tCol.gWeight) {
					tCol.gWeight = aCell.weight;
				}
			}
			if (aCell.hSetting == NsViewAttr.RESIZE_TO_FIT) {
				NsTableGrid tRow = aCell.getRowStop();
				if (aCell.weight > tRow.gWeight) {
					tRow.gWeight = aCell.weight;
				}
			}
		}
	}

	/**
	 * Walks the columns left to right, keeping a running preferred and minimum right edge that
	 * starts after the left border, margin and padding. Each column starts at the running edge,
	 * with hGap added after the first column. A cell ending in this column pushes the edge to its
	 * start column's start plus its own width. Example with hGap 5: A (50) in col 0, B (30) in col
	 * 1, C (100) spanning both. Column 0 covers 0..50. Column 1 starts at 55, B reaches 85 and C
	 * reaches 100, so column 1 stops at 100.
	 */
	private void computeWidthProperties() {
		int aX;
		// first do columns
		preferredWidth = border + marginLeft + paddingLeft;
		minWidth = preferredWidth;
		aX = 0;
		for (NsTableGrid aCol : gridCols) {
			if (aX > 0) {
				preferredWidth += hGap;
				minWidth += hGap;
			}

			aCol.prfStart = preferredWidth;
			aCol.minStart = minWidth;
			for (NsTableCell aCell : aCol.list) {

				// Make sure we take our gridCols starting point into account.

				NsTableGrid tCol = gridCols.get(aCell.colStart);
				float aTmp1 = aCell.preferredWidth + tCol.prfStart;
				if (aTmp1 > preferredWidth) {
					preferredWidth = aTmp1;
				}

				float aTmp2 = aCell.minWidth + tCol.minStart;
				if (aTmp2 > minWidth) {
					minWidth = aTmp2;
				}
			}

			aCol.prfStop = preferredWidth;
			aCol.minStop = minWidth;
			aX++;
		}

		// Adds the right-hand border, margin and padding so the results are outer sizes.
		preferredWidth += border + marginRight + paddingRight;
		minWidth += border + marginRight + paddingRight;
	}

	/**
	 * Mirrors computeWidthProperties from top to bottom. It starts below the top border, margin
	 * and padding plus the header's heights, and vGap is added only to the preferred track. A cell
	 * registered on its last row extends that row's stop to its first row's start plus its own
	 * height.
	 */
	private void computeHeightProperties() {

		int aY;
		preferredHeight = border + marginTop + paddingTop;
		minHeight = preferredHeight + header.minHeight;
		preferredHeight += header.preferredHeight;
		aY = 0;
		for (NsTableGrid aRow : gridRows) {
			if (aY > 0) {
				preferredHeight += vGap;
			}

			aRow.prfStart = preferredHeight;
			aRow.minStart = minHeight;
			for (NsTableCell aCell : aRow.list) {

				// calculate the preferred height.Get this rows starting point.
				float aTmp1 = aCell.preferredHeight + gridRows.get(aCell.rowStart).prfStart;
				if (aTmp1 > preferredHeight) {
					preferredHeight = aTmp1;
				}

				aTmp1 = aCell.minHeight + gridRows.get(aCell.rowStart).minStart;
				if (aTmp1 > minHeight) {
					minHeight = aTmp1;
				}

			}

			aRow.prfStop = preferredHeight;
			aRow.minStop = minHeight;
			aY++;
		}

		preferredHeight += marginBottom + paddingBottom + border;
		minHeight += marginBottom + paddingBottom + border;

	}

	/**
	 * Only when the width setting is not WRAP_CONTENT are the columns stretched. The space the
	 * content width leaves beyond all preferred column widths is handed to the resizable columns
	 * in proportion to their widths. Example: content width 300, a fixed column 100 wide and two
	 * resizable columns 50 wide each. Then Wgts is 100, 100 is left over, the factor is 200/100 =
	 * 2, and each resizable column becomes 100 wide. Column positions are then recomputed from
	 * zero with hGap between columns.
	 */
	@Override
	protected NsView computeViewHeight() {
		switch (wSetting) {

			case WRAP_CONTENT:
			break;
			default:

				// if we have the luxury of width, then we may have to resize our width up.
				float unallocatedSpace = 0;
				float xCopy = 0;
				float Wgts = 0;
				for (NsTableGrid tCol : gridCols) {
					if (tCol.resizable) {
						Wgts += (tCol.prfStop - tCol.prfStart);
					} else {
						unallocatedSpace += (tCol.prfStop - tCol.prfStart);
					}
				}

				// remaining unallocated width (if there is any). This will be distributed across the resizable columns
				unallocatedSpace = getContentWidth() - unallocatedSpace - Wgts;

				if (unallocatedSpace > 0) {
					if (Wgts > 0) {
						float stretchSpace = (unallocatedSpace + Wgts) / Wgts;

						for (NsTableGrid tCol : gridCols) {
							float prfWidth = tCol.prfStop - tCol.prfStart;
							tCol.prfStart = xCopy;

							// if this column is allowed to be resized then adjust its final width

							if (tCol.resizable) {
								prfWidth *= stretchSpace;
							}
							xCopy += prfWidth;
							tCol.prfStop = xCopy;
							xCopy += hGap;
						}

					}
				}
			break;
		}

		// lay out the heading
		header.setViewWidth(width);
		header.x = x + this.paddingLeft;
		header.y = y + this.paddingTop;
		header.computeViewHeight();

		float maxBottom = header.height; // keep track of the maximum we have used for columns

		if (!this.gridRows.isEmpty()) {
			// First lay out the rows
			for (NsTableGrid aRow : gridRows) {

				// Rows stack directly on the lowest bottom reached so far, which starts at the
				// header's height. Row positions are therefore relative to the table's content
				// origin.
				aRow.prfStart = maxBottom;
				for (NsTableCell aCell : aRow.list) {
					aCell.x = aCell.getColStart().prfStart + x + paddingLeft;
					aCell.y = aCell.getRowStart().prfStart + y + paddingTop;
					// The cell width runs from its first column's start to its last column's stop,
					// so spanning cells cover any hGap in between.
					aCell.setViewWidth(aCell.getColStopValue() - aCell.getColStartValue());
					aCell.computeViewHeight();

					// update the maximum vertical used so far
					float aTmp1 = aCell.getRowStart().prfStart + aCell.height;
					if (aTmp1 > maxBottom) {
						maxBottom = aTmp1;
					}
				}
				// A row never ends above the minimum stop computed in computeHeightProperties.
				if (maxBottom < aRow.minStop) {
					maxBottom = aRow.minStop;
				}
				aRow.prfStop = maxBottom;
			}

			// At this point, the x,y should be at their final values for every cell in the table
			// We can now try to adjust the cell render height given the vertical settings

			setContentHeight(maxBottom);

			NsViewAttr cellHeight = hSetting;
			NsViewAttr cellSetting = NsViewAttr.MATCH_PARENT;
			for (NsTableRow tr : rows) {
				for (NsTableCell newCell : tr.getColumns()) {
					newCell.setViewHeight(newCell.getRowStopValue() - newCell.getRowStartValue());
					// The height that remains spans from the cell's first row start to its last
					// row stop. Example: rows at 20..40 and 45..70 give a rowSpan 2 cell a height
					// of 50.
					float tRowHeight = gridRows.get(newCell.rowStop() - 1).prfStop - gridRows.get(newCell.rowStart).prfStart;
					newCell.setViewHeight(tRowHeight);

				}
			}
		}

		footer.setViewWidth(width);
		footer.x = x + this.paddingLeft;
		// The footer sits directly below the last row; maxBottom already includes the header's
		// height.
		footer.y = y + this.paddingTop + maxBottom;
		this.footer.computeViewHeight();
		setContentHeight(maxBottom + this.footer.height);
		return this;
	}

	@Override
	protected void renderPdf(PdfPage pdf) {
		header.renderPdf(pdf);
		for (NsTableRow tr : rows) {
			for (NsTableCell col : tr.getColumns()) {
				col.renderPdf(pdf);
				col.drawViewBorder(pdf);
			}
		}

		footer.renderPdf(pdf);
	}

	public ItemList<NsTableRow> getRows() {
		return rows;
	}

	/**
	 * Sets the weight given to cells created afterwards.
	 */
	public void setDefaultWeight(float defaultWeight) {
		this.cellWeight = defaultWeight;
		setModified(true);
		if (defaultWeight > 0) {
			this.setWidth(FILL_PARENT);
		}
	}

	private float	cellPadding	= 0f;
	private float	cellWeight	= 0f;

	/**
	 * Like the default weight, this affects only cells created after the call.
	 */
	public void setCellPadding(float padding) {
		this.cellPadding = padding;
	}

	public NsParagraphView getHeader() {
		return header;
	}

	public NsParagraphView getFooter() {
		return footer;
	}

	/**
	 * Use this method as an entry point for adding table rows
	 */
	public void addRow(NsTableRow values) {
		rows.add(values);
		setModified(true);
	}

	/**
	 * Appends a table row (if needed)...then appends values in the row inserting new columns as needed
	 */
	public void addView(NsView view) {
		NsTableRow tr = rows.isEmpty() ? createTableRow() : rows.getLast();
		setModified(true);
		tr.add(view);
	}

	public void setFontSize(int currentFontSize) {
		this.currentFontSize = currentFontSize;
	}

	public float getHeight() {
		return this.height;
	}

	@Override
	public void adjustX(float delta) {
		header.adjustX(delta);
		footer.adjustX(delta);
		for (NsTableCell cell : processed) {
			cell.adjustX(delta);

		}

	}



	/**
	 * One column or row track of the grid. It holds its preferred and minimum start and stop
	 * positions, a weight, whether its width may be stretched, and the cells whose span ends in
	 * this track.
	 */
	private static class NsTableGrid {
		float						gWeight;
		float						prfStart;
		float						prfStop;
		float						minStart;
		float						minStop;
		boolean						resizable	= true;
		ArrayList<NsTableCell>	list		= new ArrayList<NsTableCell>();

		public void add(NsTableCell Cell) {
			this.list.add(Cell);
		}

		@Override
		public String toString() {
			float w = this.prfStop - this.prfStart;
			float m = this.minStop - this.minStart;

			return "Grid(elements=" + list.size() + " resize=" + resizable + " prfStart=" + prfStart + " prfStop=" + prfStop + " prfSize=" + w + " minSize=" + m
					+ " weight=" + gWeight + ")";
		}
	}

	public class NsTableRow extends NsView {

		public NsTableCell createTableColumn() {
			return createTableCell();
		}

		private final ItemList<NsTableCell>	columns				= new ItemList<NsTableCell>();

		private NsViewGravity	     		horizontalAlignment	= START;

		private NsViewGravity	     		verticalAlignment	= START;

		public NsTableRow(NsContext context) {
			super(context);
		}

		/**
		 * A view that is not a cell is wrapped in a new cell. createTableCell already adds that
		 * cell to columns through this method, so the wrapped view is then only put into the
		 * cell's content.
		 */
		public void add(NsView view) {
			setModified(true);
			if (view instanceof NsTableCell) {
				columns.add((NsTableCell) view);
			} else {
				NsTableCell newCell = createTableCell();
				newCell.content.add(view);
				newCell.setModified(true);
			}
		}

		/**
		 * Copies the table's current font only when a font size has been set, applies this row's
		 * alignments, and appends the cell to this row.
		 */
		public NsTableCell createTableCell() {
			NsTableCell newCell = new NsTableCell(context);
			if (NsTableView.this.currentFontSize > 0) {
				newCell.currentFont = NsTableView.this.currentFont;
				newCell.currentFontSize = NsTableView.this.currentFontSize;
			}

			newCell.setHorizontalGravity(horizontalAlignment);
			newCell.setVerticalGravity(verticalAlignment);
			add(newCell);
			return newCell;
		}

		public ItemList<NsTableCell> getColumns() {
			return this.columns;
		}

		public NsTableCell getColumn(int index) {
			return this.columns.get(index);
		}

		@Override
		protected NsView computeViewHeight() {

			// The row height is the tallest cell height after each cell computes its own height.
			height = 0;
			for (NsTableCell cell : columns) {
				cell.computeViewHeight();
				if (cell.height > height) {
					height = cell.height;

				}
			}
			return this;
		}

		@Override
		protected void renderPdf(PdfPage pdf) {
			// rows aren't rendered...just the columns
		}

		@Override
		public void computeInitialPreferredDimensions() {

			// Skips all measuring when the column list does not report a change.
			if (!this.columns.isModified()) {
				return;
			}

			for (NsView cellView : columns) {
				cellView.computeInitialPreferredDimensions();

			}
		}

		/**
		 * The tallest cell minimum height plus this row's own top and bottom padding;
		 * getPreferredHeight below does the same with preferred heights.
		 */
		@Override
		public float getMinHeight() {
			float max = 0;
			for (NsView cell : columns) {
				if (cell.minHeight > max) {
					max = cell.minHeight;
				}
			}

			// add padding if any
			return max + (paddingTop + paddingBottom);
		}

		@Override
		public float getPreferredHeight() {
			float max = 0;
			for (NsView cell : columns) {
				if (cell.preferredHeight > max) {
					max = cell.preferredHeight;
				}
			}

			// add padding if any
			return max + (paddingTop + paddingBottom);
		}

		public void setHorizontalGravity(NsViewGravity aFlag) {
			this.horizontalAlignment = aFlag;
		}

	}

		/**
		 * A paragraph placed on the table grid. rowStart and colStart are set by allocateGrids,
		 * and the spans start at 1. The grid lookups below index the enclosing table's grids, so
		 * they are valid only after a measure pass.
		 */
		public class NsTableCell extends NsParagraphView {

			int					colStart;
			float				normWeight;
			int					rowStart;
			int					rowSpan		= 1;
			int					colSpan		= 1;
			private boolean		resizeable	= true;

			/**
			 * Padding and weight are copied from the enclosing table at construction; changing the
			 * table's defaults later does not reach existing cells.
			 */
			public NsTableCell(NsContext context) {
				super(context);
				wSetting = WRAP_CONTENT;
				setPadding(cellPadding);
				weight = cellWeight;
			}

			public float getRowStartValue() {
				return getRowStart().prfStart;
			}

			public float getRowStopValue() {
				return getRowStop().prfStop;
			}

			public float getColStartValue() {
				NsTableGrid ts = getColStart();
				return ts.prfStart;
			}

			public float getColStopValue() {
				return getColStop().prfStop;
			}

			/**
			 * Spans below 1, such as 0 or negative values, are clamped to 1; setColSpan does the
			 * same.
			 */
			public NsTableCell setRowSpan(int newSpan) {
			rowSpan = newSpan < 1 ? 1 : newSpan;
			return this;
		}

		public NsTableCell setCellWidth(float aWidth) {
			super.setWidth(aWidth);
			return this;
		}

		@Override
		public NsTableCell setWidth(float aWidth) {
			super.setWidth(aWidth);
			return this;

		}

		public NsTableCell setCellHeight(float aHeight) {
			super.setHeight(aHeight);
			return this;

		}

		@Override
		public NsTableCell setHeight(float aHeight) {
			super.setHeight(aHeight);
			return this;

		}

		public NsTableCell setColSpan(int newSpan) {
			this.colSpan = newSpan < 1 ? 1 : newSpan;
			return this;
		}

		public NsParagraphView setResizable(boolean flag) {
			this.resizeable = flag;
			return this;
		}

		/**
		 * Exclusive end: a cell at row 2 with rowSpan 2 stops at 4, while getRowStop returns the
		 * grid at index 3.
		 */
		public int rowStop() {
			return rowStart + rowSpan;
		}

		public int colStop() {
			return colStart + colSpan;
		}

		public NsTableGrid getColStart() {
			return NsTableView.this.gridCols.get(colStart);
		}

		public NsTableGrid getColStop() {
			return NsTableView.this.gridCols.get(colStart + colSpan - 1);
		}

		public NsTableGrid getRowStart() {
			return NsTableView.this.gridRows.get(rowStart);
		}

		public NsTableGrid getRowStop() {
			return NsTableView.this.gridRows.get(rowStart + rowSpan - 1);
		}

		@Override
		public NsTableCell append(Object item) {
			super.append(item);
			return this;
		}

		@Override
		public String toString() {
			return super.toString() + "\nstartRow=" + rowStart + "\nstartCol=" + colStart + "\nstopRow=" + rowStop() + "\nstopCol=" + colStop();
		}

	}

}
