/*
 * AlertDialog configured either as a one-button information dialog or as a yes/no dialog. It
 * records which action closed it in result and forwards each click or cancel to an optional
 * CustomDialogListener before dismissing or cancelling. Callers can attach any object with setData
 * and read it back with getData.
 */
package com.qq.buy.common.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class CustomAlertDialog extends AlertDialog
{
	public static final int RST_OK = 1;
	public static final int RST_YES = RST_OK;
	public static final int RST_NULL = 0;
	public static final int RST_NO = 2;
	public static final int RST_CANCEL = 3;

	public static final int TYPE_INFO = 1;
	public static final int TYPE_YESNO = 2;

	protected int type = TYPE_INFO;
	/**
	 * Starts at RST_OK, so getResult before any button or cancel reports RST_OK; each handler
	 * overwrites it before calling the listener.
	 */
	protected int result = RST_OK;
	protected CustomDialogListener dlgListener = null;	
	protected Object data = null;

	public CustomAlertDialog(Context context)
	{
		super(context);
	}

	public CustomAlertDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public CustomAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}
	
	@Override
	public void setTitle(CharSequence title) 
	{
		try {
	        // Reads the object in the field named mAlert declared on AlertDialog and calls its
	        // setTitle(CharSequence) by reflection. Any exception on the way is logged, and the
	        // standard setTitle is used instead.
	        Field field = AlertDialog.class.getDeclaredField("mAlert");
	        field.setAccessible(true);
	        Object obj=field.get(this);
	        Method method=obj.getClass().getMethod("setTitle", CharSequence.class);
	        method.invoke(obj, title);
		} catch (Exception exp) {
			Log.e("CustomAlertDialog", "setTitle exception", exp);
			super.setTitle(title);
		}		    
	}
		
	public void initInfo(String caption, String info, String okButton)
	{
		type = CustomAlertDialog.TYPE_INFO;
		if (caption != null)
		{
			setTitle(caption);
		}
		if (info != null)
		{
			setMessage(info);
		}
		// dlgListener is read at click time, so setListener may be called before or after this
		// method.
		setButton(BUTTON_POSITIVE, okButton, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which)
			{
				result = RST_OK;
				if (dlgListener != null)
				{
					dlgListener.onClick(dialog, which);
				}
				dialog.dismiss();
			}
		});
		// Cancelling reports RST_CANCEL and goes to the listener's onCancel, not onClick.
		setOnCancelListener(new OnCancelListener()
		{	
			public void onCancel(DialogInterface dialog) 
			{
				result = RST_CANCEL;
				if (dlgListener != null)
				{
					dlgListener.onCancel(dialog);
				}
				dialog.cancel();
			}
		});		
	}
	
	/**
	 * Same wiring as initInfo plus a negative button. The listener's onClick receives which, and
	 * getResult returns RST_YES or RST_NO.
	 */
	public void initYesNo(String caption, String info, String yesButton, String noButton)
	{
		type = CustomAlertDialog.TYPE_YESNO;
		if (caption != null)
		{
			setTitle(caption);
		}
		if (info != null)
		{
			setMessage(info);
		}		
		setButton(DialogInterface.BUTTON_POSITIVE, yesButton,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	result = RST_YES;
						if (dlgListener != null)
						{
							dlgListener.onClick(dialog, which);
						}
			            dialog.dismiss();
			        }
			    });
		
		setButton(DialogInterface.BUTTON_NEGATIVE, noButton,
			    new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	result = RST_NO;
			        	if (dlgListener != null)
						{
							dlgListener.onClick(dialog, which);
						}
			            dialog.dismiss();
			        }
			    });
		
		setOnCancelListener(new OnCancelListener()
		{	
			public void onCancel(DialogInterface dialog) 
			{
				result = RST_CANCEL;
				if (dlgListener != null)
				{
					dlgListener.onCancel(dialog);
				}
				dialog.cancel();
			}
		});
	}
	
	public void setListener(CustomDialogListener listener)
	{
		dlgListener = listener;
	}
	
	public int getResult()
	{
		return result;
	}
	
	public void setData(Object d)
	{
		data = d;
	}
	
	public Object getData()
	{
		return data;
	}
}
