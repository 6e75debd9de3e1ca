package com.milelor.jexam.s001;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Two-finger touch test: both top-corner targets must be touched at the same moment. Once both
 * count as hit, a proof image is drawn, and the next draw calls MainActivity.doRunMain.
 */
public class MyView extends View
{
	private MainActivity ma;
	/**
	 * Live touches keyed by pointer id. An entry exists only between that pointer's down and up
	 * (or the gesture's cancel) events.
	 */
	private Map<Integer, EventData> eventDataMap;

	// 目標を表示する
	private Point targets[] = new Point[2];
	private Paint paint = new Paint();
	private boolean okFlag = false;
	private boolean needTest = true;
	private int ww, hh;
	private int Radius = 40;
	private int Radius2 = 80; // 第一指で第二指誤動作判定半径
	/**
	 * hit[i] is 1 while target i lies near some live touch. onDraw resets both to 0 each frame and
	 * recomputes them from eventDataMap.
	 */
	private int hit[] = new int[2];

	public MyView(Context context)
	{
		super(context);
		eventDataMap = new HashMap<Integer, EventData>();

		// 双指のタッチを紀録
		okFlag = false;
		needTest = true;
	}

	public MyView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		// Only this constructor sets ma, ww, hh and targets, so the hosting context must be a
		// MainActivity.
		ma = (MainActivity) context;
		eventDataMap = new HashMap<Integer, EventData>();

		ww = context.getResources().getDisplayMetrics().widthPixels;
		hh = context.getResources().getDisplayMetrics().heightPixels;

		// Targets sit Radius+1 px in from the top-right and top-left corners so each circle stays
		// on screen. On a 1080 px wide screen, targets[0] is (1039, 41).
		targets[0] = new Point(ww - Radius - 1, Radius + 1);
		targets[1] = new Point(Radius + 1, Radius + 1);

		// 双指のタッチを紀録
		okFlag = false;
		needTest = true;

	}

	/**
	 * ss*160/25.4 is the dp count at 160 dp per inch, e.g. 10 mm gives about 63 dp. applyDimension
	 * then scales that by density.
	 */
	public float getScreenSize(float ss)
	{
		// 毫米转像素
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				(float) (ss * 160 / 25.4),
				getResources().getDisplayMetrics());
	}

	@SuppressLint("DrawAllocation")
	private void drawTarget(Canvas canvas)
	{
		// 目標を表示する
		if (!okFlag)
		{
			// 丸を表示する
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.STROKE);//
			paint.setAntiAlias(true);//
			paint.setStrokeWidth(3);//
			for (int i = 0; i < hit.length; i++)
			{
				if (hit[i] == 0)
				{
					canvas.drawCircle(targets[i].x, targets[i].y, Radius, paint);
				}
			}
			paint.setColor(Color.RED);
			paint.setStyle(Paint.Style.FILL);//
			paint.setStrokeWidth(2);//
			paint.setTextSize(28);
			for (int i = 0; i < hit.length; i++)
			{
				if (hit[i] == 0)
				{
					if (i == 1)
					{
						// The help text shows only while the left target (index 1) is unhit, at
						// that target's height.
						canvas.drawText(getResources().getString(R.string.help1), ww / 2 - 220, targets[i].y, paint);
					}
				}
			}
		}
		// 赤い丸を表示してもらって、このお願いに受けた二人を表示する。
		// RED circle to show two points below.
		// 指で丸をタッチし、紀録される。

		int s = 0;
		for (int i = 0; i < hit.length; i++)
		{
			if (hit[i] == 1)
			{
				s++;
			}
		}

		// All targets hit in the same frame: switch state, empty the touch map so the next test
		// starts clean, and draw the proof. The next onDraw acts on the flags.
		if (s == hit.length)
		{
			// 目標をすべてタッチし、紀録された
			// 正解になった。
			needTest = false;
			okFlag = true;
			eventDataMap.clear();
			drawProof(canvas);
		}
	}

	/**
	 * Fits the image inside the screen, keeping its aspect ratio, and centres it on the other
	 * axis. E.g. an 800x600 image on 1080x1920: scale 1.35 beats 3.2, so offy = (1920-810)/2 =
	 * 555.
	 */
	private void drawProof(Canvas canvas)
	{
		// 画像を画面に合わせて表示する
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.proof);
		int originW = bitmap.getWidth();
		int originH = bitmap.getHeight();
		int offx = 0;
		int offy = 0;
		float scale = (float) (ww) / originW;

		float sh = (float) hh / originH;
		if (scale > sh)
		{
			scale = sh;
			offx = (ww - (int) (scale * originW)) / 2;
		}
		else
		{
			offy = (hh - (int) (scale * originH)) / 2;
		}
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale); // 長和寬放大縮小的比例

		bitmap = Bitmap.createBitmap(bitmap, 0, 0, originW, originH, matrix, false);
		Paint paint = new Paint();
		paint.setAlpha(250);
		canvas.drawBitmap(bitmap, offx, offy, paint);
	}

	/**
	 * Marks and returns the first unhit target within Radius+Radius2 (120 px) of (x,y), or -1 if
	 * none. One touch marks at most one target, so two fingers are needed.
	 */
	private int hit(float x, float y)
	{
		// （x,y)座標がすでに紀録データ以外の目標と近く（誤差半径範囲内）かどうかをチェックする
		int ret = -1;
		for (int i = 0; i < hit.length; i++)
		{
			if (hit[i] != 1) // すでにタッチで獲得済みの目標と除く
			{
				// The distance is truncated to an int before the comparison.
				int distance = (int) Math.sqrt((x - targets[i].x) * (x - targets[i].x) + (y - targets[i].y) * (y - targets[i].y));
				if (distance < (Radius + Radius2))
				{
					// 目標と近いあり
					ret = i;
					this.hit[ret] = 1;
					break;
				}
			}
		}
		return ret;
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if (needTest)
		{
			// Hits are rebuilt from scratch every frame, so lifting a finger un-hits its target.
			hit[0] = 0;
			hit[1] = 0;
			// タッチイベントの再表示
			Iterator<EventData> iterator = eventDataMap.values().iterator();

			while (iterator.hasNext())
			{
				EventData eventData = iterator.next();
				paint.setColor(Color.RED);
				paint.setStyle(Paint.Style.FILL);//

				canvas.drawCircle(eventData.x, eventData.y, Radius, paint);

				// 波紋を表示する
				paint.setStyle(Paint.Style.STROKE);//
				paint.setAntiAlias(true);//
				paint.setStrokeWidth(2);//
				canvas.drawCircle(eventData.x, eventData.y,
						Radius2, paint);
				hit(eventData.x, eventData.y);// 目標を紀録するかどうかをチェック
			}

			drawTarget(canvas);// 目標を表示する
		}
		else
		{
			// 目標を二つとも紀録した。正解になった。次の問題へ評判する
			if (okFlag)
			{
				// Success: hands off once, then resets both flags so the next draw starts a new
				// test.
				ma.doRunMain();
				try
				{
					Thread.sleep(500);
				}
				catch (Exception e)
				{
				}
				okFlag = false;
				needTest = true;
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Both down actions add the pointer at actionIndex. MOVE updates every tracked pointer,
		// since one move event carries all of them. Both up actions remove only the lifting
		// pointer; a cancel ends the whole gesture and removes them all.
		int action = event.getActionMasked();
		int actionIndex = event.getActionIndex();
		int id = event.getPointerId(actionIndex);

		switch (action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			EventData eventData = new EventData();

			eventData.x = event.getX(actionIndex);
			eventData.y = event.getY(actionIndex);
			eventData.pressure = event.getPressure(actionIndex) * 5;
			eventDataMap.put(id, eventData);
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getPointerCount(); i++)
			{
				int idd = event.getPointerId(i);
				if (eventDataMap.containsKey(idd))
				{
					eventData = eventDataMap.get(idd);

					eventData.x = event.getX(i);
					eventData.y = event.getY(i);
					eventData.pressure = event.getPressure(i) * 5;
				}
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			eventDataMap.remove(id);
			break;
		case MotionEvent.ACTION_CANCEL:
			eventDataMap.clear();
			break;
		}

		// Every touch event triggers a redraw, which is what re-runs the hit test.
		invalidate();

		return true;
	}

	private class EventData
	{
		public float x;
		public float y;
		public float pressure;

	}

}
