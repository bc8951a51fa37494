/*
 * Draws a 3x3 gesture-lock grid and turns a finger path over it into a hashed string. The first
 * layout builds nine cells in onSizeChanged. Touch events then add the cell under the finger to an
 * ordered selection, and onDraw paints each cell from its selected flag and the shared state
 * before joining the selected centers with lines. When the finger lifts, the view disables itself,
 * reports the Base64 MD5 of the cell indexes to the listener, and posts a ResetTask that clears
 * everything one second later. Cells exist only after that first layout, so drawing and touch
 * handling depend on onSizeChanged having run.
 */
package com.weldenex.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import com.example.maintenancemaster.R;

import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedList;

public class PatternView extends View {
	private static final int STATE_NORMAL = 0;
	private static final int STATE_CHECKING = 1;
	private static final int STATE_ERROR = 2;
	private static final int STATE_IN_MOVE = 3;

	private boolean enabled;
	private boolean simpleMode;

	private Cell[][] cells;
	private OnCompleteListener listener;

	private float touchX;
	private float touchY;

	private Paint circlePaint = new Paint();
	private Paint linePaint = new Paint();

	private int maxCellSize = 75;
	private int padding = 20;
	private int dotRadius;
	private int lineWidth = 2;
	private boolean showPath = true;

	private Drawable normalDrawable;
	private Drawable pressedDrawable;
	private Drawable currentDrawable;
	private Drawable errorDrawable;
	private Drawable pressedDotDrawable;
	private Drawable altPressedDotDrawable;
	private Drawable currentDotDrawable;
	private Drawable errorDotDrawable;

	/**
	 * Shared by the drawing code: CHECKING and ERROR change how selected cells and lines are
	 * painted, and IN_MOVE also draws a trailing line to the finger. Outside callers change it
	 * through setState.
	 */
	private int state = STATE_NORMAL;
	private LinkedList<Cell> selectedCells;
	/**
	 * Maps index 1..9 to the cell with that index. It is filled in onSizeChanged and used by
	 * setSelectedPoints to swap the given Cell objects for this view's own.
	 */
	private HashMap<Integer, Cell> cellById;

	private ResetTask resetTask;

	public PatternView(Context context, AttributeSet attrs) {
		super(context, attrs);

		cells = new Cell[3][3];
		selectedCells = new LinkedList<Cell>();
		cellById = new HashMap<Integer, Cell>();
		enabled = true;
		simpleMode = false;

		TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.patternView);
		int customMaxCellSize = arr.getDimensionPixelSize(R.styleable.patternView_minCellSize, 0); // pixel
		int customPadding = arr.getDimensionPixelSize(R.styleable.patternView_cellPadding, 0); // pixel
		int customLineWidth = arr.getDimensionPixelSize(R.styleable.patternView_lineWidth, 0); // pixel
		simpleMode = arr.getBoolean(R.styleable.patternView_simpleMode, false);
		enabled = arr.getBoolean(R.styleable.patternView_patternEnabled, true);
		showPath = arr.getBoolean(R.styleable.patternView_showPath, true);
		arr.recycle();

		// A zero attribute means unset, so the built-in default is scaled by density: 20 at
		// density 2.0 gives 40 px. A set attribute is already in pixels.
		padding = customPadding == 0 ? (int) (padding * context.getResources().getDisplayMetrics().density) : customPadding;
		// The minCellSize attribute supplies the upper limit applied to the cell size in
		// onSizeChanged.
		maxCellSize = customMaxCellSize == 0 ? (int) (maxCellSize * context.getResources().getDisplayMetrics().density) : customMaxCellSize;
		lineWidth = customLineWidth == 0 ? (int) (lineWidth * context.getResources().getDisplayMetrics().density) : customLineWidth;

		circlePaint.setStyle(Paint.Style.STROKE);
		circlePaint.setAntiAlias(true);
		// 初始化蓝色连线画笔
		linePaint = new Paint();
		linePaint.setColor(Color.parseColor("#29B6F6"));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(lineWidth);
		linePaint.setAntiAlias(true);

		// 加载各状态下的圆圈Drawable
		normalDrawable = context.getResources().getDrawable(R.drawable.big_circle_state_normal);
		pressedDrawable = context.getResources().getDrawable(R.drawable.big_circle_state_pressed);
		pressedDotDrawable = context.getResources().getDrawable(R.drawable.small_circle_state_pressed);
		altPressedDotDrawable = context.getResources().getDrawable(R.drawable.small_circle_state_pressed);
		errorDrawable = context.getResources().getDrawable(R.drawable.big_circle_state_error);
		errorDotDrawable = context.getResources().getDrawable(R.drawable.small_circle_state_error);

		// In simple mode a selected cell draws the small dot drawable instead of the big pressed
		// circle, in both the pressed and the current look.
		if (simpleMode) {
			currentDrawable = altPressedDotDrawable;
			pressedDrawable = altPressedDotDrawable;
		} else
			currentDrawable = pressedDrawable;
		currentDotDrawable = pressedDotDrawable;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Uses the smaller offered side for both dimensions, so the grid is square; onSizeChanged
		// then derives the rows from the width alone.
		int finalWidth = Math.min(width, height);
		setMeasuredDimension(finalWidth, finalWidth);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Cell size is the width left after two outer and two inner paddings, divided by three,
		// then capped at maxCellSize.
		float cellSize = (float) (w - 2 * padding - (3 - 1) * padding) / 3;
		// maxCellSize 为单元格尺寸上限
		cellSize = maxCellSize > cellSize ? cellSize : maxCellSize;
		dotRadius = (int) (cellSize / 8);
		float availableW = w - (3 * cellSize);
		// Spreads the spare width into four equal gaps: before, between and after the three
		// columns. Padding therefore only bounds the cell size.
		float skipSize = availableW / (3 + 1);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {

				// Example: w=600, padding=20, cap 75 gives (600-40-40)/3≈173.3, capped to 75, so
				// dotRadius is 9 and skipSize is (600-225)/4=93.75. Cell (0,0) then spans 94..169
				// with its center at 132.
				int leftOff = (int) (skipSize * (j + 1) + j * cellSize + 0.5f);
				int rightOff = (int) (leftOff + cellSize + 0.5f);
				int topOff = (int) (skipSize * (i + 1) + i * cellSize + 0.5f);
				int bottomOff = (int) (topOff + cellSize + 0.5f);
				int centerX = (int) ((leftOff + rightOff) / 2f + 0.5f);
				int centerY = (int) ((topOff + bottomOff) / 2f + 0.5f);
				// Indexes run 1..9 row by row, so the top-left cell is 1 and the bottom-right cell
				// is 9. These numbers become the hashed bytes.
				int index = i * 3 + (j + 1);
				cells[i][j] = new Cell(centerX, centerY, leftOff, rightOff, topOff, bottomOff, index);
				cellById.put(index, cells[i][j]);
			}
		}
	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returns false while disabled, which lasts from finger lift until the delayed reset, so
		// the view gets no further events of that gesture.
		if (!enabled) return false;
		float x = event.getX();
		float y = event.getY();
		int action = event.getActionMasked();

		Cell cell = findCell(x, y);
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			touchX = x;
			touchY = y;
			// A new gesture starts clean, and reset also cancels any reset still pending from the
			// previous gesture.
			reset();
			addCell(cell);
			break;
		case MotionEvent.ACTION_MOVE:
			touchX = x;
			touchY = y;
			state = STATE_IN_MOVE;
			addCell(cell);
			break;
		case MotionEvent.ACTION_UP:
			// State returns to NORMAL before the callback, so a state the listener sets through
			// setState, such as ERROR, is what gets drawn until the reset.
			state = STATE_NORMAL;
			enabled = false;
			// The size counts distinct cells, since addCell skips repeats.
			if (listener != null) listener.onComplete(getResult(), selectedCells.size());
			scheduleReset();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		drawCells(canvas);
		drawLines(canvas);
	}

	private void drawCells(Canvas canvas) {
		for (int i = 0; i < 3; ++i) {
			for (int j = 0; j < 3; ++j) {
				Cell cell = cells[i][j];
				if (cell.selected && state == STATE_CHECKING) drawCurrentCell(cell, canvas);
				else if (cell.selected && state == STATE_ERROR) drawErrorCell(cell, canvas);
				else if (cell.selected) drawPressedCell(cell, canvas);
				else drawNormalCell(cell, canvas);
			}
		}
	}

	private void drawLines(Canvas canvas) {
		if (showPath) {
			// In ERROR the lines use the error color; every other state uses the path color.
			if (state == STATE_CHECKING || state == STATE_IN_MOVE || state == STATE_NORMAL) linePaint.setColor(Color.parseColor("#29B6F6"));
			else if (state == STATE_ERROR) linePaint.setColor(Color.parseColor("#E51C23"));
			int size = selectedCells.size();
			int i = 0;
			while (i < size) {
				Cell cell = selectedCells.get(i);
				// Each cell is joined to the next one in selection order. The last cell gets a
				// line to the finger only while moving, so after lift the path ends at the last
				// cell.
				if (++i < size) {
					Cell nextCell = selectedCells.get(i);
					canvas.drawLine(cell.centerX, cell.centerY, nextCell.centerX, nextCell.centerY, linePaint);
				} else if (state == STATE_IN_MOVE) canvas.drawLine(cell.centerX, cell.centerY, touchX, touchY, linePaint);
			}
		}
	}

	private void addCell(Cell cell) {
		// A touch in a gap (null) or on a cell already chosen changes nothing, so each cell
		// appears at most once in the path.
		if (cell == null || selectedCells.contains(cell)) return;
		cell.selected = true;
		selectedCells.add(cell);
	}

	private void clearSelection() {
		for (int i = 0; i < selectedCells.size(); i++)
			selectedCells.get(i).selected = false;
		selectedCells.clear();
	}

	private void drawNormalCell(Cell cell, Canvas canvas) {
		normalDrawable.setBounds(cell.left, cell.top, cell.right, cell.bottom);
		normalDrawable.draw(canvas);
	}

	private void drawPressedCell(Cell cell, Canvas canvas) {
		pressedDrawable.setBounds(cell.left, cell.top, cell.right, cell.bottom);
		pressedDrawable.draw(canvas);
		pressedDotDrawable.setBounds(cell.centerX - dotRadius, cell.centerY - dotRadius, cell.centerX + dotRadius, cell.centerY + dotRadius);
		pressedDotDrawable.draw(canvas);
	}

	private void drawCurrentCell(Cell cell, Canvas canvas) {
		currentDrawable.setBounds(cell.left, cell.top, cell.right, cell.bottom);
		currentDrawable.draw(canvas);
		currentDotDrawable.setBounds(cell.centerX - dotRadius, cell.centerY - dotRadius, cell.centerX + dotRadius, cell.centerY + dotRadius);
		currentDotDrawable.draw(canvas);
	}

	private void drawErrorCell(Cell cell, Canvas canvas) {
		errorDrawable.setBounds(cell.left, cell.top, cell.right, cell.bottom);
		errorDrawable.draw(canvas);
		errorDotDrawable.setBounds(cell.centerX - dotRadius, cell.centerY - dotRadius, cell.centerX + dotRadius, cell.centerY + dotRadius);
		errorDotDrawable.draw(canvas);
	}

	private Cell findCell(float x, float y) {
		Cell result = null;
		boolean found = false;
		// The !found test stops the outer loop after the first hit.
		for (int i = 0; i < 3 && !found; ++i) {
			for (int j = 0; j < 3; ++j) {
				Cell cell = cells[i][j];
				// The comparisons are strict, so a point exactly on a cell edge belongs to no
				// cell.
				if (cell.left < x && cell.right > x && cell.top < y && cell.bottom > y) {
					result = cell;
					found = true;
					break;
				}
			}
		}
		return result;
	}

	private void clearCellStates() {
		for (int i = 0; i < 3; ++i)
			for (int j = 0; j < 3; ++j)
				cells[i][j].selected = false;
	}

	//////////////////////////////////////////////////////////////////////////////////// 外部接口
	/** 设置手势密码状态*/
	public void setState(int state) {
		this.state = state;
		this.invalidate();
	}

	/** 重置手势密码*/
	public void reset() {
		// Cancels a pending ResetTask so it cannot wipe a gesture that began before it fired.
		removeCallbacks(resetTask);
		clearCellStates();
		clearSelection();
		invalidate();
		state = STATE_NORMAL;
		enabled = true;
	}

	private void scheduleReset() {
		if (resetTask == null) resetTask = new ResetTask(this);
		// Runs reset after 1000 ms on the UI thread. The same task object is reused so that reset
		// can cancel it.
		postDelayed(resetTask, 1000);
	}

	/** 获取当前Cell状态*/
	public Cell[][] getCells() {
		// Returns the live array rather than a copy, so changes made by the caller affect drawing.
		return cells;
	}

	/** 恢复Cell状态*/
	public void restoreCells(Cell[][] cells) {
		// Copies only the selected flags from the given grid, which must be 3x3; positions stay
		// those of this view's own layout.
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 3; j++)
				this.cells[i][j].selected = cells[i][j].selected;
		invalidate();
	}

	/** 设置已选择路线*/
	public void setSelectedPoints(LinkedList<Cell> selectedPoints) {
		// Selected flags are not touched here, so pair this with restoreCells to make the restored
		// path draw as pressed. The lookup relies on cellById having been filled by a layout.
		this.selectedCells.clear();
		if (selectedPoints != null) for (Cell selectedPoint : selectedPoints)
			this.selectedCells.add(cellById.get(selectedPoint.index));
	}

	/** 获取已选择路线*/
	public LinkedList<Cell> getSelectedPoints() {
		return selectedCells;
	}

	/** 手势密码是否可用*/
	@Override
	public boolean isEnabled() {
		return enabled;
	}

	/** 手势密码完成监听器*/
	public void setOnCompleteListener(OnCompleteListener listener) {
		this.listener = listener;
	}

	/** 手势密码完成回调*/
	public interface OnCompleteListener {
		/**
		 * 手势密码完成。回调方法在UI线程上触发。
		 * 
		 * @param result 经计算后的MD5密文
		 * @param size 手势密码的坐标点有多少个
		 */
		void onComplete(String result, int size);
	}

	/** 获取手势密码MD5密文*/
	public String getResult() {
		String result = "";
		try {
			// Each selected index 1..9 becomes one byte in path order; the top row left to right
			// gives {1,2,3}. The array is MD5-hashed and Base64-encoded, and trim drops the line
			// break that Base64.DEFAULT appends. The result stays empty if MD5 is unavailable.
			byte[] indexBytes = new byte[selectedCells.size()];
			for (int i = 0; i < selectedCells.size(); i++)
				indexBytes[i] = (byte) selectedCells.get(i).index;
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(indexBytes);
			result = Base64.encodeToString(digest, Base64.DEFAULT).trim();
		} catch (NoSuchAlgorithmException e) {}
		return result;
	}

	/** 获取任意手势坐标的MD5密文*/
	public String encodePattern(String pattern) {
		try {
			// Each character is read as one decimal digit, so "123" yields the same bytes, and the
			// same result, as getResult gives for the top row. Any non-digit throws and returns an
			// empty string.
			byte[] indexBytes = new byte[pattern.length()];
			for (int i = 0; i < pattern.length(); i++)
				indexBytes[i] = Byte.parseByte(String.valueOf(pattern.charAt(i)));
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] digest = md5.digest(indexBytes);
			return Base64.encodeToString(digest, Base64.DEFAULT).trim();
		} catch (Exception e) {
			return "";
		}
	}

	//////////////////////////////////////////////////////////////////////////////////// 内部类

	private final static class Cell {
		/**
		 * Bounds and center are in view pixels from onSizeChanged, and index is 1..9 row by row.
		 */
		public int centerX, centerY, left, right, top, bottom, index;
		public boolean selected;

		public Cell(int centerX, int centerY, int left, int right, int top, int bottom, int index) {
			this.centerX = centerX;
			this.centerY = centerY;
			this.left = left;
			this.right = right;
			this.top = top;
			this.bottom = bottom;
			this.index = index;
		}

	}

	/** 以弱引用持有视图, 延迟重置手势密码*/
	public final static class ResetTask implements Runnable {
		/**
		 * Held weakly so the task does not keep the view strongly referenced; if the view has been
		 * collected, run does nothing.
		 */
		private WeakReference<PatternView> viewRef;

		public ResetTask(PatternView view) {
			viewRef = new WeakReference<PatternView>(view);
		}

		@Override
		public void run() {
			PatternView view = viewRef.get();
			if (view != null) view.reset();
		}
	}
}
