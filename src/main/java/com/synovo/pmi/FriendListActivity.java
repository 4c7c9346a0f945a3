/*
 * Shows the signed-in user's friends, lets the user add a friend by phone number and remove one
 * with a swipe, and keeps the shared list PmiApp.mFriendList in step with the server. The add
 * button and the swipe-menu click each send an HTTP GET through netConnect, and each reply comes
 * back as a Message on mAddFriendHandler or mDelFriendHandler. Those handlers change the shared
 * list and call notifyDataSetChanged on FriendListAdapter, which draws each row straight from that
 * list. The static progress dialogs and del_position carry state from the request to its handler.
 */
package com.synovo.pmi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.synovo.database.friendInfo;
import com.synovo.net.netConnect;
import com.synovo.pmi.v.R;
import com.synovo.ui.chart.ProgersssDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendListActivity extends  Activity{
	private FriendListAdapter adapter;
	private Button friend_list_add;
	private ImageView back;
	private EditText friend_list_add_phone;
	private SwipeMenuListView friend_list_view;
	/**
	 * Set by the swipe-menu click just before delFriend and read by mDelFriendHandler when the
	 * server confirms, so it names the entry to remove; it stays -1 until the first swipe delete.
	 */
	private static int del_position = -1;
	
	/**
	 * Compared with msg.what in the handlers next to HttpStatus.SC_OK (200), so both values must
	 * stay different from 200 and from each other.
	 */
	private static final int ADD_FRIEND = 90;
	private static final int FAIL_MSG = 99;	
	/**
	 * A null dialog means none is showing. Each handler path that finishes a request, and
	 * onDestroy, dismisses the dialog and resets it to null.
	 */
	private static ProgersssDialog addFPD = null;
	private static ProgersssDialog delFPD = null;
	
	@Override
	public void onBackPressed(){
		Intent intent = new Intent(FriendListActivity.this, UserInfoActivity.class);
		startActivity(intent); 
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		PmiApp.getInstance().addActivity(this);
		
		back = findViewById(R.id.friend_list_back);
		friend_list_add_phone = findViewById(R.id.friend_list_add_phone);
		friend_list_add = findViewById(R.id.friend_list_add);
		friend_list_view = findViewById(R.id.friends);
		   
		back.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				onBackPressed();
			}
		});
		
		friend_list_add.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				String add_phone = friend_list_add_phone.getText().toString();
				// Input shorter than 6 characters sends no request and only shows a centered
				// toast.
				if (add_phone.length() >=6){
					// A dialog is created only when none is held, so a second tap while a request
					// is pending reuses the same one.
					if (addFPD == null)
						addFPD = new ProgersssDialog(FriendListActivity.this, "正在下载好友信息...");
					// The user's phone is appended as stored, while the typed friend phone goes
					// through getUTF8XMLString; the reply is delivered to mAddFriendHandler.
					String uri = "addFriend?userPhone="+PmiApp.phone_number+"&friendPhone="+netConnect.getUTF8XMLString(add_phone);
					try {
						netConnect.getResultForHttpGet(uri,mAddFriendHandler);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}else{
					Toast toast = Toast.makeText(FriendListActivity.this, PmiApp.cx.getResources().getString(R.string.mltd), Toast.LENGTH_SHORT);
					toast.setGravity( Gravity.CENTER, 0, 0 );
					toast.show();
				}
			}
		});
		
		adapter = new FriendListAdapter(this);
		friend_list_view.setAdapter(adapter);
		friend_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			public  void onItemClick(AdapterView<?> parent, View view, int position, long id){
				// The list position indexes PmiApp.mFriendList directly, the same list the adapter
				// draws from, so rows and entries line up while every change to the list is
				// followed by notifyDataSetChanged.
				String friend_phone = PmiApp.mFriendList.get(position).phone;
				String friend_nickname = PmiApp.mFriendList.get(position).nickname;
				Intent intent = new Intent(FriendListActivity.this, FriendInfoActivity.class);
				intent.putExtra("friend_phone", friend_phone);
				intent.putExtra("friend_nickname", friend_nickname);
				startActivity(intent);
				
			}
				
		});
		
		friend_list_view.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, SwipeMenu menu, int index) {
                switch (index) {
                // Index 0 is the only item the creator adds. The position is saved before the
                // request so the handler can find the entry once the server replies.
                case 0: // delete
                	del_position = position;
                	delFriend(PmiApp.mFriendList.get(position).phone);
                    break;
                }
            }
        });
		
		 // 滑动删除菜单
        SwipeMenuCreator creator = new SwipeMenuCreator() {
        	 @Override
             public void create(SwipeMenu menu) {
                 // create "delete" item
                 SwipeMenuItem deleteItem = new SwipeMenuItem(
                         getApplicationContext());
                 // set item width
                 deleteItem.setWidth(dp2px(90));
                 // set a icon
                 deleteItem.setIcon(getBubbleImage(R.drawable.del,PmiApp.cx.getResources().getString(R.string.delete)));
                 
                 // add to menu
                 menu.addMenuItem(deleteItem);
             }
         };
         
         friend_list_view.setMenuCreator(creator);
         

		
	}
	
	
	 private int dp2px(int dp) {
	        // applyDimension multiplies dp by the display density and the cast truncates, so 90 dp
	        // at density 1.5 gives 135.0 and returns 135.
	        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
	                getResources().getDisplayMetrics());
	 }
	 
	 /**
	  * Copies the drawable into a new mutable ARGB_8888 bitmap of the same size, draws message on
	  * it in white, and wraps the result in a BitmapDrawable.
	  */
	 private BitmapDrawable getBubbleImage(int id,String message){
		        Bitmap BubblePiece= BitmapFactory.decodeResource(getResources(), id);
		        DisplayMetrics dm = getResources().getDisplayMetrics();
		        int center_number = message.length();
		        int width = BubblePiece.getWidth();
		        int height = BubblePiece.getHeight();
		        Bitmap icon = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			       // 建立对应 bitmap 的画布
			    Canvas canvas = new Canvas(icon);
			       // 把气泡画到画布上
			    canvas.drawBitmap(BubblePiece,0, 0, null);
			   Paint photoPaint = new Paint(); // 建立画笔
			   String  familyName = "??";
			   Typeface font = Typeface.create(familyName, Typeface.NORMAL);
			   photoPaint.setColor(Color.WHITE); 
			   photoPaint.setTypeface(font);   
			   
			   // The text size follows the screen width, not the bitmap. The product is divided as
			   // an int before it becomes a float, so a 1080 px wide screen gives 5400 / 32 = 168.
			   float sz = (dm.widthPixels*5)/32;
			   float c_sz = (center_number *sz);
			   // Each character is counted as sz wide. For a 2-character label on a 200x100 bitmap
			   // with sz 168, c_sz is 336 and w_j is |200 - 336| / 2 = 68. h_j is the baseline,
			   // 168 + |100 - 336| / 2 = 286. Math.abs keeps both offsets positive even when the
			   // text is larger than the bitmap.
			   float w_j = Math.abs((width-c_sz))/2;
			   float h_j = sz + Math.abs((height- 2*sz))/2;
			   
			   photoPaint.setTextSize(sz);
			   canvas.drawText(message,w_j,h_j,photoPaint);

			   return new BitmapDrawable(icon);

		  } 
	
	//添加好友后更新好友列表
	private void addFriend(String friendPhone,String json){
		try {
			// The reply's data field is read as text and then parsed again as its own JSON object
			// holding head_portrait and nickname.
			String data = new JSONObject(json).getString("data");
			JSONObject fi = new JSONObject(data);
			friendInfo friendI = new friendInfo();
			friendI.phone = friendPhone;
			friendI.head_portrait = fi.getString("head_portrait");
			friendI.nickname = fi.getString("nickname");
			friendI.head_portrait_bitmap = null;
			// The literal text "null" means there is no portrait to fetch. Otherwise the bitmap
			// request reports to mAddFriendHandler, while the entry is added now with a null
			// bitmap, so its row shows the default image until the list is redrawn.
			if (! friendI.head_portrait.equals("null")){
				try {
					netConnect.getfriendInfoBitmap2(friendI, mAddFriendHandler);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// The dialog is dismissed before the entry is added, once the reply has parsed. A JSON
			// error skips both the dismissal and the add.
			if (addFPD != null){
				addFPD.dismiss();		
				addFPD = null;
			}
			
			// The new friend is appended, so the new row appears at the end of the list.
			PmiApp.mFriendList.add(friendI);
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
		
	
	
	//删除好友
	private void delFriend(String friendPhone){
		// As in the add request, the friend phone is passed through getUTF8XMLString.
		String uri = "delFriend?userPhone="+PmiApp.phone_number+"&friendPhone="+netConnect.getUTF8XMLString(friendPhone);
		// As with adding, an existing dialog is reused instead of being stacked.
		if (delFPD == null)
			delFPD = new ProgersssDialog(this, "正在删除好友信息...");
		try {
			// The reply goes to mDelFriendHandler, which removes the entry at del_position only if
			// the result is ok.
			netConnect.getResultForHttpGet(uri,mDelFriendHandler);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	//删除好友头像
	private void delFriendImage(String path){
		// Paths of 52 characters or fewer are left alone. A longer path keeps everything from
		// index 48 onward, so a 60-character path contributes its last 12 characters, which are
		// appended to PmiApp.sDir to form the local file that is deleted if present.
		int len = path.length();
		if (len > 52){
			String image_path = path.substring(48,len);
			String photoUrl = PmiApp.sDir+image_path;
			File imageDir = new File(photoUrl);
			if (imageDir.exists())
				imageDir.delete();
		}
	}

	
	// 好友数据适配器
	public class FriendListAdapter extends BaseAdapter{
		LayoutInflater minflater;
		private Button curDel_btn;
	    private float x;
	    private float ux;
		
		public FriendListAdapter(Context context){
			minflater = LayoutInflater.from(context);
		}
		
		@Override
		public int getCount(){
			// The count is read live from the shared list, so it is only current after
			// notifyDataSetChanged runs following each change.
			return PmiApp.mFriendList.size();
		}
		
		@Override
		public Object getItem(int position){
			return PmiApp.mFriendList.get(position);
		}
		
		@Override
		public long getItemId(int position){
			// The row id is just the position, so ids shift whenever an earlier entry is removed.
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent){
			ViewHolder holder;
			// A recycled row keeps its ViewHolder in its tag, so the findViewById lookups only run
			// when a row is first inflated.
			if (convertView == null){
				holder =  new ViewHolder();
				convertView = minflater.inflate(R.layout.friend_list_item, null);
				
				holder.image = convertView.findViewById(R.id.friend_image);
				holder.nickname = convertView.findViewById(R.id.friend_nickname);
				convertView.setTag(holder);
			}else{
				holder =(ViewHolder) convertView.getTag();
			}
			
			String nn = "";
			try {
				// Nicknames are stored URL-encoded and decoded as UTF-8 for display. If decoding
				// fails, the row shows an empty name.
				nn = URLDecoder.decode(PmiApp.mFriendList.get(position).nickname,"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			holder.nickname.setText(nn);
			Bitmap bitmap =PmiApp.mFriendList.get(position).head_portrait_bitmap;
			// A null bitmap, for example one that has not arrived yet, falls back to the default
			// friend_image drawable.
			if (bitmap!=null)
				holder.image.setImageBitmap(bitmap);
			else
				holder.image.setImageResource(R.drawable.friend_image);
			return convertView;
			
		}
		
	}
	
	public final class ViewHolder{
		public ImageView image;
		public TextView nickname;
		public Button btnDel;
	}

    private Handler mAddFriendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // An ADD_FRIEND message closes any add dialog and redraws the rows, so bitmaps
                // stored on list entries since the last draw become visible.
                case ADD_FRIEND:
                	if (addFPD != null){
        				addFPD.dismiss();		
        				addFPD = null;
                	}
                	adapter.notifyDataSetChanged();
                	break;
                // On a FAIL_MSG the list is left unchanged and only the dialog is closed.
                case FAIL_MSG:
                	Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
                	if (addFPD != null){
        				addFPD.dismiss();		
        				addFPD = null;
                	}
                	break;
                case HttpStatus.SC_OK:
                	String json = msg.obj.toString();
                	JSONObject jsonObject = null;
            		String result = "";
                	try {
                		jsonObject = new JSONObject(json);
    					// If the reply does not parse, result stays empty, so neither the ok nor
    					// the error branch runs.
    					result = jsonObject.getString("result");
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
                	

                	if (result.equals("ok")){
                		// The friend phone is read again from the text field when the reply
                		// arrives, not at request time, and an empty field skips the add.
                		String fp = friend_list_add_phone.getText().toString();
                		if (!fp.equals("")){
                			addFriend(fp,json);        
                		}	
                	}else if ( result.equals("error")){
                		if (addFPD != null){
            				addFPD.dismiss();		
            				addFPD = null;
                    	}
                		try {
							String smsg = jsonObject.getString("msg");
							// The server's own msg text is shown only when PmiApp.language_zh is
							// set; otherwise a fixed localized string is shown.
							if (PmiApp.language_zh)
								Toast.makeText(PmiApp.cx, smsg, Toast.LENGTH_LONG).show();
							else
								Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.wi), Toast.LENGTH_LONG).show();
						} catch (JSONException e) {
							e.printStackTrace();
						}
                	}
                	
                	break;
            }
            
        }
    };
	
    private Handler mDelFriendHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FAIL_MSG:
                	Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.network_anomalies), Toast.LENGTH_LONG).show();
                	if (delFPD != null){
        				delFPD.dismiss();		
        				delFPD = null;
                	}
                	break;
                case HttpStatus.SC_OK:
                	String json = msg.obj.toString();
                	String result = "";
                	try {
                		JSONObject jsonObject = new JSONObject(json);
						result = jsonObject.getString("result");
					} catch (JSONException e) {
						e.printStackTrace();
					}
            		if (result.equals("ok")){
            			// The cached portrait is deleted before the entry is removed, because
            			// removal shifts later entries and would lose this entry's head_portrait
            			// path.
            			delFriendImage(PmiApp.mFriendList.get(del_position).head_portrait);
            			PmiApp.mFriendList.remove(del_position);
            			adapter.notifyDataSetChanged();
            			Toast.makeText(PmiApp.cx, PmiApp.cx.getResources().getString(R.string.dsuc), Toast.LENGTH_LONG).show();
            		}
            		// The dialog is closed after every 200 reply, whether or not the result was
            		// ok.
            		if (delFPD != null){
            			delFPD.dismiss();		
            			delFPD = null;
            		}
                	break;
            }
            
        }
    };

    @Override
  	protected void onDestroy() {
  		super.onDestroy();
  		// Pending messages are dropped so no handler touches this activity's views after it is
  		// destroyed. The static dialogs are dismissed and cleared because they would otherwise
  		// outlive this instance.
  		mAddFriendHandler.removeCallbacksAndMessages(null);
  		mDelFriendHandler.removeCallbacksAndMessages(null);
  		if (addFPD != null) {
  			addFPD.dismiss();
  			addFPD = null;
  		}
  		if (delFPD != null) {
  			delFPD.dismiss();
  			delFPD = null;
  		}
  	}
}
