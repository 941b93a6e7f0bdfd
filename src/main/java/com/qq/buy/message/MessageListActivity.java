/*
 * Lists stored messages for the signed-in QQ number plus those with an empty uin, highest _id
 * first, through a CursorLoader on MessageContentProvider, and lets the user delete all of them or
 * only the checked ones. onCreate builds the adapter with no cursor and starts the loader;
 * onLoadFinished swaps in each cursor and shows either the toolbar delete button or the empty
 * view. The adapter rewrites that button as checkboxes change: "全部删除" with nothing checked,
 * "删除(n)" otherwise. Every confirmation goes through showYesNoDialog, which fills mDialogParam
 * before showDialog so that onPrepareDialog can apply its texts and listeners.
 */
package com.qq.buy.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qq.buy.R;
import com.qq.buy.bean.QQBuyUserSession;
import com.qq.buy.common.model.CommonClickEventUtil;
import com.qq.buy.common.ui.CustomAlertDialog;
import com.qq.buy.common.ui.ListEmptyView;
import com.qq.buy.common.ui.V2TopToolBar;
import com.qq.buy.message.contentprovider.MessageContentProvider;
import com.qq.buy.pp.commom.model.CommonJumpUtils;
import com.qq.buy.util.StringUtils;

public class MessageListActivity extends FragmentActivity implements LoaderManager.LoaderCallbacks<Cursor> {
	// 确认对话框的id
	private static final int DG_YESNO = 4;

	/**
	 * Holds the texts and listeners for the next yes/no dialog; onPrepareDialog reads it each time
	 * the dialog is shown.
	 */
	static class DialogHolder {
		protected String dlgTitle = "";
		protected String dlgMsg = "";
		protected String yesButton = "";
		protected String noButton = "";
		protected DialogInterface.OnClickListener clickListener;
		protected DialogInterface.OnCancelListener cancelListener;
		private Boolean cancelable = true;

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_message_view);
		setupViews();
		setupListeners();		
		// Starts with a null cursor; title and content columns bind straight to the two text
		// views, and the other columns are read by hand in getView.
		mAdapter = new CustomedSimpleCursorAdaper(
				MessageListActivity.this,
				R.layout.my_message_view_item, // Use a template that displays a text view
				null, // Contains no data right now; will be populated by the adapter
				new String[]{"title", "content"},
				new int[]{R.id.messageTitle, R.id.messageContent});
	    mListview.setAdapter(mAdapter);
	    // Loader id 0 with this activity as callbacks; the cursor arrives in onLoadFinished.
	    getSupportLoaderManager().initLoader(0, null, this);
	}
	
	private void setupViews() {
		mListview = (ListView)findViewById(R.id.message_list);
		topToolBarv2 = (V2TopToolBar)findViewById(R.id.topbar);
		listEmptyView = (ListEmptyView)findViewById(R.id.listEmptyView);
	}

	// Deletes the rows that onCreateLoader lists: the current user's and those with an empty uin.
	private void deleteListedMessages() {
		// A null QQ number becomes "" so the bound argument is never null, and the query then
		// matches only rows with an empty uin.
		String uin = new QQBuyUserSession(MessageListActivity.this).getUserQQNum();
		getContentResolver().delete(MessageContentProvider.MessageColumns.CONTENT_URI,
				"uin = ? or uin = \"\"", new String[] { uin == null ? "" : uin });
	}

	private void setupListeners(){
		topToolBarv2.setDoBtnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The dialog routes both buttons to this listener, so only the positive
						// button deletes.
						if(which==DialogInterface.BUTTON_POSITIVE)
							deleteListedMessages();
							
					}
				};
				showYesNoDialog("删除？", "确定删除全部消息？", "确定", "取消", listener, null);
			}
		});
	}
	private DialogHolder mDialogParam = new DialogHolder();
	private CustomedSimpleCursorAdaper mAdapter;
	private ListView mListview;
	private V2TopToolBar topToolBarv2;
	private ListEmptyView listEmptyView;

	
	@Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {       
        // Now create and return a CursorLoader that will take care of
        // creating a Cursor for the data being displayed.
        
		String uin = new QQBuyUserSession(MessageListActivity.this).getUserQQNum();
		// For uin 12345 the selection is uin = 12345 or uin = "", and for a blank uin it is just
		// uin = "".
		uin = uin==null? "":uin;
		String selection;
		if(StringUtils.isBlank(uin)){
			selection = "uin" + " = " + "\"\"";
		}else{
			selection = "uin" + " = " + uin + " or "
						+ "uin" + " = " + "\"\"";
		}
		
		
		
        // Also fetches to_activity, activity_param and time, which getView reads from the cursor;
        // "_id DESC" puts the highest ids first.
        CursorLoader cl = new CursorLoader(this, MessageContentProvider.MessageColumns.CONTENT_URI,     
                new String[] {
        		"_id",
        		"title",
        		"content",
        		"to_activity",
        		"activity_param",
        		"time",
        }, selection, null, "_id" + " DESC");
        return cl;
	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.  We need to make sure we are no
        // longer using it.
        mAdapter.swapCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The cursor is swapped in before the count check, so the list already reflects the new
        // data when the toolbar changes.
        mAdapter.swapCursor(data);
        if(data.getCount()==0){
        	topToolBarv2.hideDoBtn();//当没有消息记录的时候隐藏掉删除消息按钮，当有消息时显示之
        	listEmptyView.setVisibility(View.VISIBLE);//加入空状态列表
        	listEmptyView.initEmptyView();
        }else{
        	topToolBarv2.showDoBtn();
        	listEmptyView.setVisibility(View.GONE);
        }
    }
    
    public void showYesNoDialog(String title, String msg, String yes, String no, DialogInterface.OnClickListener clkListener, DialogInterface.OnCancelListener canListener)
	{
		// The fields must be set before showDialog, because onCreateDialog builds the dialog only
		// once for this id and onPrepareDialog applies them on each showing.
		mDialogParam.dlgTitle = title;
		mDialogParam.dlgMsg = msg;
		mDialogParam.yesButton = yes;
		mDialogParam.noButton = no;
		mDialogParam.clickListener = clkListener;
		mDialogParam.cancelListener = canListener;
		showDialog(DG_YESNO);
	}
    
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
		Resources res = getResources();
		switch (id)
		{
		case DG_YESNO: {
			// Starts with texts from resources; onPrepareDialog replaces them with mDialogParam
			// before each showing.
			dialog = new CustomAlertDialog(this);
			String title = res.getString(R.string.info_dialog_title); 
			String msg = res.getString(R.string.app_name);
			String dgCfm = res.getString(R.string.qgo_ok);
			String dgCancel = res.getString(R.string.qgo_cancel); 
			((CustomAlertDialog)dialog).initYesNo(title, msg, dgCfm, dgCancel);
		}
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id)
		{
		case DG_YESNO:
			AlertDialog DomediaDlg = null;
			do
			{
				DomediaDlg = (AlertDialog) dialog;
				// An empty title keeps whatever title the dialog already shows.
				if (mDialogParam.dlgTitle != null && mDialogParam.dlgTitle.length() > 0) {
					DomediaDlg.setTitle(mDialogParam.dlgTitle);
				}
				if (mDialogParam.dlgMsg != null) {
					DomediaDlg.setMessage(mDialogParam.dlgMsg);
				}
				if (mDialogParam.yesButton != null) {
					// Both buttons get the same clickListener, so listeners tell them apart by the
					// which argument.
					DomediaDlg.setButton(AlertDialog.BUTTON_POSITIVE, mDialogParam.yesButton,
							mDialogParam.clickListener);
					// getButton can return null before the dialog has been shown, so the label is
					// only set directly when the button exists.
					Button ybt = DomediaDlg.getButton(AlertDialog.BUTTON_POSITIVE);
					if (ybt != null) {
						ybt.setText(mDialogParam.yesButton);
					}
					DomediaDlg.setOnCancelListener(mDialogParam.cancelListener);
				}
				if (mDialogParam.noButton != null) {
					DomediaDlg.setButton(AlertDialog.BUTTON_NEGATIVE, mDialogParam.noButton,
							mDialogParam.clickListener);
					Button nbt = DomediaDlg.getButton(AlertDialog.BUTTON_NEGATIVE);
					if (nbt != null) {
						nbt.setText(mDialogParam.noButton);
					}
					DomediaDlg.setOnCancelListener(mDialogParam.cancelListener);
				}
			} while (false);
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Tracks checked rows in a fixed array of 100 flags indexed by list position rather than row
	 * id; the flags drive the toolbar button text and the selective delete.
	 */
	private class CustomedSimpleCursorAdaper extends SimpleCursorAdapter {
		private Context context;
		private boolean[] itemsChecked = new boolean[100]; //最多记录前100条消息的选中状态
        public CustomedSimpleCursorAdaper(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);
            this.context = context;
        }
        
        @Override
        public View getView(final int position, View convertView,
        		ViewGroup parent) {
        	// The base class binds title and content; the lines below add the checkbox, jump icon
        	// and time.
        	View returnView = super.getView(position, convertView, parent);
        	View titleLayout = returnView.findViewById(R.id.titleLL);
        
        	View contentLayout = returnView.findViewById(R.id.contentLL);
        	
        	final CheckBox checkbox = (CheckBox)returnView.findViewById(R.id.selectIcon);
        	// Tapping the title toggles the checkbox, which triggers the change listener below.
        	titleLayout.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(checkbox.isChecked()){
						checkbox.setChecked(false);
					} else{
						checkbox.setChecked(true);
					}
				}
			});
        	final int finalPos = position;
        	// The listener captures this row's position, records the new state and rewrites the
        	// toolbar button to match the checked count.
        	CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					if(isChecked) {
						itemsChecked[finalPos] = true;
						// E.g. checking a row while one other is checked sets the button to
						// "删除(2)".
						setupPartDeletedListener(howManyItemschecked());
						
					} else {
						itemsChecked[finalPos] = false;
						int checkItemsNum = howManyItemschecked();
						// When the last check is cleared, the button goes back to deleting
						// everything the list shows.
						if(checkItemsNum==0) {
							topToolBarv2.setDoBtnText("全部删除");
							topToolBarv2.setDoBtnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if(which==DialogInterface.BUTTON_POSITIVE)
												deleteListedMessages();
										}
										};
									showYesNoDialog("删除？", "确定删除全部消息？", "确定", "取消", listener, null);
								}
							});
						}else {
							setupPartDeletedListener(checkItemsNum);
						}
						
					}
				}

				private void setupPartDeletedListener(int num) {
					topToolBarv2.setDoBtnText("删除" + "(" + num + ")");
					topToolBarv2.setDoBtnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if(which==DialogInterface.BUTTON_POSITIVE){
										// Builds an IN list from the row ids at checked positions,
										// clearing each flag: ids 7 and 5 give "(7, 5, " and,
										// after the last comma is removed, "(7, 5 )".
										StringBuffer sb = new StringBuffer("(");
										for(int i=0; i<100; i++){
											if(itemsChecked[i]){
												sb.append(getItemId(i) + ", ");
												itemsChecked[i] = false;
											}
										}
										int lastComma = sb.lastIndexOf(",");
										// With no checked rows there is no comma, and the list
										// becomes "()".
										if(lastComma > -1)
											sb.deleteCharAt(lastComma);
										sb.append(")");
										//删除指定消息
										getContentResolver().delete(MessageContentProvider.MessageColumns.CONTENT_URI, " _id in " + sb.toString(), null);
										// After a partial delete all flags are cleared, so the
										// button reverts to delete-all.
										topToolBarv2.setDoBtnText("全部删除");
										topToolBarv2.setDoBtnClickListener(new View.OnClickListener() {
											
											@Override
											public void onClick(View v) {
												DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														if(which==DialogInterface.BUTTON_POSITIVE)
														deleteListedMessages();
														
													}
												};
												showYesNoDialog("删除？", "确定删除全部消息？", "确定", "取消", listener, null);
											}
										});
									}
									
								}
							};
							showYesNoDialog("删除？", "确定删除选中的消息？", "确定", "取消", listener, null);
						}
					});
				}

				private int howManyItemschecked() {
					int result = 0;
					for(int i=0; i<100; i++){
						if(itemsChecked[i]){
							result++;
						}
					}
					return result;
				}
			};
			// The old listener is detached first so that restoring the saved state on a recycled
			// view does not fire it and change the flags of another position.
			checkbox.setOnCheckedChangeListener(null);
			if(itemsChecked[position]){
				checkbox.setChecked(true);
			} else{
				checkbox.setChecked(false);
			}
			
			checkbox.setOnCheckedChangeListener(l);
        	
        	
        	ImageView jumpIcon = (ImageView)returnView.findViewById(R.id.jumpIcon);
        	
        	String toActivity = "";
        	String activityParam = "";
        	String time = "";
        	
        	Cursor c = getCursor();
        	c.moveToPosition(position);
        	// When the row at this position does not carry the adapter's id for it, every row is
        	// scanned for the matching _id; if none matches, the three values stay empty.
        	if(c.getInt(c.getColumnIndex("_id"))!=getItemId(position)){
        		int count = c.getCount();
        		for(int i=0; i< count; i++){
        			c.moveToPosition(i);
        			if(c.getInt(c.getColumnIndex("_id"))==getItemId(position)){  //找到该item
        				toActivity = c.getString(c.getColumnIndex("to_activity"));
        				activityParam = c.getString(c.getColumnIndex("activity_param"));
        				time = c.getString(c.getColumnIndex("time"));
        				break;
        			}
        		}
        	}else {
        		toActivity = c.getString(c.getColumnIndex("to_activity"));
				activityParam = c.getString(c.getColumnIndex("activity_param"));
				time = c.getString(c.getColumnIndex("time"));
        	}
        	// Nulls become "" before the values are captured for the click listener.
        	final String finalToActivity =new String(toActivity == null ? "" : toActivity);
        	final String finalActivityParam = new String(activityParam == null ? "" : activityParam);
        	
        	if(!StringUtils.isBlank(toActivity)){
        		jumpIcon.setVisibility(View.VISIBLE);
        		contentLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A "jump" value drops its first five characters, so "jump:Home" gives
						// "Home", and goes to CommonJumpUtils; any other value goes whole to
						// CommonClickEventUtil.
						if(finalToActivity.startsWith("jump")){
							String newActivityName = finalToActivity.substring(5);
							CommonJumpUtils.goActivity(context,newActivityName,finalActivityParam);
						}else {
							CommonClickEventUtil.goActivity(context,finalToActivity,finalActivityParam);	
						}
					}
				});
        	}else {
        		// INVISIBLE keeps the icon's space in the layout, and turning off clickability
        		// stops a listener left by an earlier binding of a recycled view from firing.
        		jumpIcon.setVisibility(View.INVISIBLE);
        		contentLayout.setClickable(false);
        	}
        	
        	TextView messageTime = (TextView)returnView.findViewById(R.id.messageTime);
        	messageTime.setText(time);
            return returnView;
        }
    
    }
}
