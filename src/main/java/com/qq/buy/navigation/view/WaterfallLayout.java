/*
 * Arranges its children in one of five fixed tile patterns on a grid whose column width is a third
 * of the available width. setType picks a pattern by pointing size at a static array that lists
 * each child's cell shape. onMeasure derives the unit length from the width, sizes the view three
 * units wide and one or two units tall, and measures each child exactly to its cell minus space on
 * every side. onLayout reads those measured sizes back and moves a cursor through the pattern to
 * place each child, so it depends on onMeasure having run with the same type.
 */
package com.qq.buy.navigation.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.qq.buy.util.Util;

/**
 * 瀑布流的布局
 * 按type将子控件以固定的大小组合摆放，宽度三等分为单位长度
 *
 */
public class WaterfallLayout extends ViewGroup{
	//默认间隔
	private int space = Util.dip2px(getContext(), 3.4f);
	
	/**
	 * Both dimensions are recomputed on every measure pass and passed to setMeasuredDimension;
	 * they end up 0 when the width is unspecified or the type is not 1 to 5.
	 */
	private int mHeight = 0;
	private int mWidth = 0;
	private int unitLength=0;//单位长度
	/**
	 * Cell shape codes stored in the TYPE_ arrays; onMeasure compares each entry against them to
	 * pick a child's exact size in units.
	 */
	private static int SIZE_11=1;
	private static int SIZE_12=2;
	private static int SIZE_22=3;
	
	/*
	 * TYPE用来限制排序以及组合：共5种，见TYPE_1到TYPE_5
	 */
	private int type = 0;
	
	/*
	 * 用size代表width和height,一个width和height共同决定了一个view的类型
	 * size = SIZE_11 width=1 height=1
	 * size = SIZE_12 width=1 height=2
	 * size = SIZE_22 width=2 height=2
	 */
	private int[] size=null;
	
	/** 
	 * TYPE_1 = {3,1,1}; 3代表SIZE_22  ┌—┬—┐
	 *									   │4  │ 1│
	 *									   │  ┼—┤
	 *									   │  │ 1│
	 *									   └—┴—┘
	 */
	private static int[] TYPE_1={SIZE_22,SIZE_11,SIZE_11};
	
	/**
	 * TYPE_2 = {1,3,1} ┌—┬—┐
	 * 					 │ 1 │ 4 │
	 *					 ├—┼  │
	 * 					 │ 1 │  │
	 *					 └—┴—┘
	 */
	private static int[] TYPE_2={SIZE_11,SIZE_22,SIZE_11};
	
	/**
	 * TYPE_3={2,1,1,1,1}：左侧一个SIZE_12，右侧上下两行各两个SIZE_11
	 */
	private static int[] TYPE_3={SIZE_12,SIZE_11,SIZE_11,SIZE_11,SIZE_11};
	
	/**
	 * TYPE_4={1,1,2,1,1}┌—┬—┬—┐
	 * 					    │ 1│1│2│
	 *					    ┼—┴—┤ │
	 *						│1│1│ │
	 *						└-┴-┴-┘
	 */
	private static int[] TYPE_4={SIZE_11,SIZE_11,SIZE_12,SIZE_11,SIZE_11};
	
	/**
	 * TYPE_5={1,1,1}┌—┬—┬—┐
	 * 					 │1 │1│1 │
	 *					 └—┴—┴—┘
	 */
	private static int[] TYPE_5={SIZE_11,SIZE_11,SIZE_11};
	
	public WaterfallLayout(Context context) {
		super(context);
	}
	
	/**
	 * Inflation constructor; type stays 0 until setType is called, so until then the view measures
	 * to 0x0 and places no child.
	 */
	public WaterfallLayout(Context context,AttributeSet attributeset) {
		super(context,attributeset);
	}
	
	/**
	 * 通过type来确定size的控件的大小
	 * @param type
	 */	
	public void setType(int type){
		// Only stores the pattern; the new arrangement takes effect in the next measure and layout
		// pass. size then refers to the shared static array itself, so writing into size would
		// change that pattern for every instance.
		this.type = type;
		switch(type){
			case 1:{size = TYPE_1;break;}
			case 2:{size = TYPE_2;break;}
			case 3:{size = TYPE_3;break;}
			case 4:{size = TYPE_4;break;}
			case 5:{size = TYPE_5;break;}
			// Any other value leaves size null, so no child is measured or placed.
			default: size = null;
		}
	}
	
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){

		// With no width to divide there is no unit length, so the view reports 0x0 and leaves its
		// children unmeasured.
		if(MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED){
			mHeight=0;
			mWidth=0;
		}
		else{
			mWidth=MeasureSpec.getSize(widthMeasureSpec);
			// Integer division drops the remainder: a width of 301 gives unitLength 100 and a
			// measured width of 300, so the three columns stay equal.
			unitLength=mWidth/3;
			mWidth=3*unitLength;
			// Types 1 to 4 span two rows and type 5 one row; unitLength 100 gives 300x200 or
			// 300x100.
			if(type>0&&type<5){
				mHeight=2*unitLength;
			}
			else if(type==5){
				mHeight=unitLength;
			}
			else{
				mHeight=0;
				mWidth=0;
			}
			if(size!=null){
				int count = getChildCount();
				// Only the first min(pattern length, child count) children are measured; extra
				// children are neither measured nor laid out by this view.
				int length = (size.length<count)? size.length:count;
				int measureWidth = 0;
				int measureHeight = 0;
				for(int i=0;i<length;i++){
					if(size[i]==SIZE_11){
						// Each cell loses space on every side: with unitLength 100 and space 3, a
						// 1x1 cell is 94x94, a 1x2 cell 94x194 and a 2x2 cell 194x194.
						measureWidth = unitLength - 2*space;
						measureHeight = unitLength - 2*space;
					}
					else if(size[i]==SIZE_12){
						measureWidth = unitLength - 2*space;
						measureHeight = 2*unitLength - 2*space;
					}
					else if(size[i]==SIZE_22){
						measureWidth = unitLength*2 - 2*space;
						measureHeight = unitLength*2 - 2*space;
					}
					View child = getChildAt(i);
					// EXACTLY forces the child to the cell size whatever its own layout params ask
					// for.
					child.measure(MeasureSpec.makeMeasureSpec(measureWidth,MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec(measureHeight, MeasureSpec.EXACTLY));
				}
			}
		}
		setMeasuredDimension(mWidth, mHeight);
	}
	
	protected void onLayout(boolean flag,int l,int t,int r,int b){
		
		// xpos and ypos act as a cursor at a cell's outer top-left corner; each case adds space to
		// reach the child's inner corner, places it, then moves the cursor to the next cell's
		// outer corner. The l, t, r and b bounds are not read, since child positions are relative
		// to this view.
		int xpos=0,ypos=0;
		if(size!=null)
		{
			int count = getChildCount();
			int length = (size.length<count)? size.length:count;
			int w=0,h=0;
			// Type 1 with unitLength 100 and space 3: child 0 goes to (3,3) at 194x194, the cursor
			// moves to (200,0), child 1 goes to (203,3), the cursor drops to (200,100), and child
			// 2 goes to (203,103).
			if(type==1)
			{
				for(int i=0;i<length;i++)
				{
					View child = getChildAt(i);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
					switch(i){
						case 0:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 1:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								ypos+=h+space;
								xpos-=space;
								break;
							}
						case 2:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						default:
					}
				}
			}
			else if(type==2)
			{
				for(int i=0;i<length;i++)
				{
					View child = getChildAt(i);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
					switch(i){
						case 0:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 1:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos-=space;
								ypos+=h+space;
								break;
							}
						case 2:
							{
								// Child 2 of type 2 sits below child 0, so the cursor at (u, 2u)
								// steps back by the child's width plus space and up by its height
								// plus space; with u 100 and space 3 that lands on (3,103).
								xpos-=w+space;
								ypos-=h+space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						default:
					}
				}
			}
			else if(type==3)
			{
				int recordX=0;
				int recordY=0;
				for(int i=0;i<length;i++)
				{
					View child = getChildAt(i);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
					switch(i){
						case 0:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 1:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								// The saved point is the outer corner of the second-row cell under
								// child 1, (u, u), which child 3 jumps to once child 2 has
								// finished the first row.
								recordX=xpos-space;
								recordY=ypos+h+space;
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 2:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						case 3:
							{
								xpos=recordX+space;
								ypos=recordY+space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 4:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						default:
					}
				}
			}
			else if(type==4)
			{
				int recordX=0;
				int recordY=0;
				for(int i=0;i<length;i++)
				{
					View child = getChildAt(i);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
					switch(i){
						case 0:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								// Type 4 saves the corner under child 0, (0, u), so children 3 and
								// 4 fill the left two cells of the second row while child 2 spans
								// both rows on the right.
								recordX=xpos-space;
								recordY=ypos+h+space;
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 1:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 2:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						case 3:
							{
								xpos=recordX+space;
								ypos=recordY+space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 4:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						default:
					}
				}
			}
			else if(type==5){
				// Type 5 places its three cells in one row at x = space, u + space and 2u + space,
				// all at y = space.
				for(int i=0;i<length;i++)
				{
					View child = getChildAt(i);
					w = child.getMeasuredWidth();
					h = child.getMeasuredHeight();
					switch(i){
						case 0:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
							
						case 1:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								xpos+=w+space;
								ypos-=space;
								break;
							}
						case 2:
							{
								xpos+=space;
								ypos+=space;
								child.layout(xpos, ypos, xpos+w, ypos+h);
								break;
							}
						default:
					}
				}
			}
			
			}
	}
}
