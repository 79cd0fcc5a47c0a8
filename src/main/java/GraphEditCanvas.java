/*
 * Editing screen for one entry with four fields (name, graph number, shift, brigade) and OK/Cancel
 * buttons, driven by keys or pointer taps. editRecord loads the fields and shows the canvas. paint
 * draws the screen and stores the row and button positions that pointerPressed later hit-tests, so
 * taps rely on an earlier paint. The name is edited on graph.nameForm, which writes the text back
 * into name. OK saves through clockScreen, and both OK and Cancel return to clockScreen.
 */
import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GraphEditCanvas extends Canvas
{
	private Display display;
	private Graph graph;
	private int width;
	private int height;
	/**
	 * Running y cursor that paint advances row by row; it holds no state between paints.
	 */
	private int rowY;
	private int rowHeight;
	/**
	 * Rows 0-3 are the fields, 4 is OK and 5 is Cancel.
	 */
	private int selectedRow;
	private int graphIndex;
	private int brigadeIndex;
	private int shift;
	public String name;
	private TextEntry record;
	/**
	 * Set by pointerPressed so the next paint runs FIRE once the button geometry has been
	 * recomputed.
	 */
	private boolean actionPending = false;
	private int okButtonY;
	private int cancelButtonY;
	private int arrowButtonY;
	private int buttonX;
	
	private int buttonWidth;
	public GraphEditCanvas(Graph graph)
	{
		this.graph = graph;

		try
		{
			// Full-screen mode is requested only when midpVersion is 2; any failure is ignored and the
			// canvas stays in normal mode.
			if (this.graph.midpVersion == 2) setFullScreenMode(true);
		}
		catch (Exception e) {}

		display = Display.getDisplay(this.graph);
	}

	public final void editRecord(TextEntry record)
	{
		// Each edit starts with the Name row selected.
		selectedRow = 0;

		this.record = record;

		if (this.record == null)
		{
			name = "";
			graphIndex = 0;
			shift = 0;
			brigadeIndex = 0;
		}
		else
		{
			// Record fields map to editor state: text to name, code to graphIndex, offset to
			// shift, brigade to brigadeIndex.
			name = this.record.text;
			graphIndex = this.record.code;
			shift = this.record.offset;
			brigadeIndex = this.record.brigade;
		}

		display.setCurrent(this);
	}

	protected final void paint(Graphics g)
	{
		width = getWidth();
		height = getHeight();

		rowHeight = graph.font.getLineHeight();

		// Right increments shift and brigadeIndex without an upper bound, so paint wraps them to
		// the selected graph's ranges; for example, with a cycle length of 4, a shift of 5 becomes
		// 1.
		shift %= graph.clockScreen.shiftCycles[graphIndex].length;
		brigadeIndex %= graph.clockScreen.dayOffsets[graphIndex].length;

		g.setColor(0xDEC8DE);
		g.fillRect(0, 0, width, height);
		g.setColor(0x0011EE);
		g.drawRect(0, 0, width - 1, height - 1);

		// Rows 4 and 5 are not highlighted here; drawButton marks them through its selected flag.
		if (selectedRow < 4)
		{
			g.setColor(0xDD5555);
			g.fillRect(1, 2 + rowHeight * selectedRow, width - 4, rowHeight);
		}

		g.setColor(0x000000);

		rowY = 1;
		graph.font.drawAligned(g, 2, rowY, "Имя: " + name, 5, 1);

		rowY += rowHeight;
		graph.font.drawAligned(g, 2, rowY, "график: " + (graphIndex + 1), 5, 1);

		rowY += rowHeight;
		graph.font.drawAligned(g, 2, rowY, "сдвиг: +" + shift, 5, 1);

		rowY += rowHeight;
		graph.font.drawAligned(g, 2, rowY, "Бригада: " + (brigadeIndex + 1), 5, 1);

		buttonWidth = width - 20;
		buttonX = 10;

		rowY += rowHeight + 2;
		okButtonY = rowY;
		graph.drawButton(g, 10, rowY, buttonWidth, rowHeight + 6, selectedRow == 4, "ОК");

		rowY += rowHeight + 8;
		cancelButtonY = rowY;
		graph.drawButton(g, 10, rowY, buttonWidth, rowHeight + 6, selectedRow == 5, "Отмена");

		if (graph.hasPointerEvents)
		{
			rowY += rowHeight + 9;
			arrowButtonY = rowY;
			graph.drawButton(g, width / 2 - 2 * rowHeight, rowY, rowHeight + 6, rowHeight + 6, false, "-");
			graph.drawButton(g, width / 2 + 2 * rowHeight, arrowButtonY, rowHeight + 6, rowHeight + 6, false, "+");
		}

		// The flag is cleared before handleAction so that its repaint does not run the same action
		// again.
		if (actionPending)
		{
			actionPending = false;
			handleAction(Canvas.FIRE);
			repaint();
		}
	}

	public final void keyPressed(int keyCode)
	{
		handleAction(getGameAction(keyCode));
	}

	private void handleAction(int action)
	{
		switch (action)
		{
			case Canvas.UP:
				// Selection wraps through all six rows: Up from 0 goes to 5 and Down from 5 goes
				// to 0.
				if (--selectedRow < 0) selectedRow = 5;
				break;
			case Canvas.DOWN:
				if (++selectedRow > 5) selectedRow = 0;
				break;
			case Canvas.LEFT:
				switch (selectedRow)
				{
					case 1:
						// The graph index wraps in both directions, while shift and brigade stop
						// at 0 on Left.
						if (--graphIndex < 0) graphIndex = graph.clockScreen.shiftCycles.length - 1;
						break;
					case 2:
						if (--shift < 0) shift = 0;
						break;
					case 3:
						if (--brigadeIndex < 0) brigadeIndex = 0;
						break;
				}
				break;
			case Canvas.RIGHT:
				switch (selectedRow)
				{
					case 1:
						if (++graphIndex >= graph.clockScreen.shiftCycles.length) graphIndex = 0;
						break;
					case 2:
						++shift;
						break;
					case 3:
						++brigadeIndex;
						break;
				}
				break;
			case Canvas.FIRE:
				switch (selectedRow)
				{
					case 0:   // Name
						graph.nameForm.nameField.setString(name);
						display.setCurrent(graph.nameForm);
						break;
					// With no break, this case continues into Cancel, so clockScreen is shown
					// after saving.
					case 4:   // OK
						if (record != null)
						{
							record.text = name;
							record.code = graphIndex;
							record.offset = shift;
							record.brigade = brigadeIndex;

							graph.clockScreen.update(record);
						}
						else
						{
							// A null record means a new entry, so OK adds one instead of updating
							// an existing record.
							graph.clockScreen.add(name, graphIndex, shift, brigadeIndex);
						}
					case 5:   // Cancel
						display.setCurrent(graph.clockScreen);
						break;
				}
				break;
		}
		repaint();
	}

	protected final void pointerPressed(int x, int y)
	{
		int row;
		// Rows are found by whole division; with rowHeight 20, y = 45 gives row 2. Tapping a field
		// row only selects it, except row 0, which also opens the name form through the deferred
		// FIRE.
		if ((row = y / rowHeight) < 4)
		{
			selectedRow = row;
			if (row == 0)
				actionPending = true;
		}
		else
		{
			if (y > arrowButtonY &&
					y < arrowButtonY + rowHeight + 6)
			{
				// These bounds match the drawn buttons, which are rowHeight + 6 wide and start at
				// width/2 ∓ 2*rowHeight. They change the currently selected row.
				if (x > width / 2 - 2 * rowHeight && x < width / 2 - rowHeight + 6)
					handleAction(Canvas.LEFT);
				else if (x > width / 2 + 2 * rowHeight && x < width / 2 + 3 * rowHeight + 6)
					handleAction(Canvas.RIGHT);
				else
					return;
			}
			else if (x > buttonX && x < buttonX + buttonWidth)
			{
				// Bounds are strict, so a tap exactly on a button edge is ignored.
				if (y > okButtonY && y < okButtonY + rowHeight + 6)
				{
					selectedRow = 4;
					actionPending = true;
				}
				else if (y > cancelButtonY && y < cancelButtonY + rowHeight + 6)
				{
					selectedRow = 5;
					actionPending = true;
				}
				else
					return;
			}
		}

		repaint();
	}
}
