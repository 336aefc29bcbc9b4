/*
 * Draws each chat message as one of two row layouts chosen by the message's type: 0 for the
 * partner's messages and 1 for the user's own. The adapter reads the same list that ChatActivity
 * changes, so every notifyDataSetChanged there re-renders from it. A memo containing the "[FILE]"
 * marker is shown as an image loaded through ImageLoader, and tapping it opens
 * ChatPhotoViewActivity. Partner rows also show the partner's avatar and name, both taken from the
 * map passed in at construction.
 */
package com.rennovan.lip.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennovan.lip.R;
import com.rennovan.lip.TalkApplication;
import com.rennovan.lip.util.Util;
import com.rennovan.lip.vo.ChatMsgVo;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatAdapter extends ArrayAdapter
{
	private final static String DEBUG_TAG = "##ChatAdapter";
			
   private Context mContext = null;
   private LayoutInflater layoutinflater = null;
   /**
    * Holds the same ArrayList reference the caller passed in and that ArrayAdapter also uses, so
    * both always see the same messages.
    */
   private ArrayList<ChatMsgVo> items;
   
   private ImageLoader imageLoader = null;
   private DisplayImageOptions options;
   
   private TalkApplication superApp;
   
   private HashMap adapterMap;
   
   private String seq;
   private String to_user_name;
   private String to_user_img;
   
   public ChatAdapter(Context context, int textViewResourceId, ArrayList items, ImageLoader imageLoader, HashMap adapterMap)
   {
      super(context, textViewResourceId, items);        
      
      mContext = context;
      superApp = (TalkApplication)mContext.getApplicationContext();
      
      this.items = items;
      
      layoutinflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      
      this.adapterMap = adapterMap;
      
      // These keys must be in the map. The avatar URL is fixed for the adapter's lifetime and used
      // on every partner row.
      seq = (String)adapterMap.get("seq");
      to_user_name = (String)adapterMap.get("to_user_name");
      to_user_img = (String)adapterMap.get("file_name_url");
      
      // Image Loader
  	  this.imageLoader = imageLoader;
      
      // Shows the stub drawable while loading, for an empty URI and on failure, and caches images
      // in memory and on disk. RGB_565 takes 2 bytes per pixel instead of the 4 used by ARGB_8888.
      this.options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.ic_stub)
		.showImageForEmptyUri(R.drawable.ic_stub)
		.showImageOnFail(R.drawable.ic_stub)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.considerExifParams(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();
   }
   
   /**
    * The message type is used directly as the view type, so it must be 0 or 1 to stay within
    * getViewTypeCount().
    */
   @Override
   public int getItemViewType(int position)
   {
      return items.get(position).getType();
   }
   
   @Override
   public int getViewTypeCount()
   {
      return (2);
   }
   
   @Override
   public View getView(final int position, View convertView, ViewGroup parent)
   {
      View v = null;

      int type = getItemViewType(position);

      // ListView only passes back a recycled view of the same type, so a recycled row already has
      // the right layout and is reused as is.
      if (convertView == null)
      {
    	  switch (type)
          {
             case 0:
            	 v = layoutinflater.inflate(R.layout.chat_row1, null);
                 break;
             case 1:
            	 v = layoutinflater.inflate(R.layout.chat_row2, null);
                 break;
          }
      }
      else
      {
    	  v = convertView;
      }
      
      ChatMsgVo msgVo = items.get(position);
      
      // Visibility is set explicitly in each branch because a recycled row keeps the state of the
      // message it last showed.
      if (msgVo != null)
      {
         if (type == 0)
         {
        	 TextView msg_you = (TextView)v.findViewById(R.id.txt_chat_msg_you);
        	 TextView time_you = (TextView)v.findViewById(R.id.text_time_you);
        	 TextView name_you = (TextView)v.findViewById(R.id.chat_name_you);
        	 ImageView img_you = (ImageView)v.findViewById(R.id.image_chat_you);
        	 ImageView msg_img_you = (ImageView)v.findViewById(R.id.txt_chat_img_you);
        	 
        	 String chatMsg = Util.trim(msgVo.getMemo());
        	 String chatTime = Util.trim(msgVo.getReg_date());
        	 String chatName = Util.trim(to_user_name);
        	 
        	
        	 time_you.setText(chatTime);
        	 name_you.setText(chatName);
        	 
        	 // Every partner row uses the single avatar URL from the constructor rather than the
        	 // message's sender.
        	 imageLoader.displayImage(to_user_img, img_you, options);
        	 
        	 // The marker can appear anywhere in the memo. Removing it leaves the image address,
        	 // for example "[FILE]a.jpg" becomes "a.jpg".
        	 if (chatMsg.indexOf("[FILE]") >= 0)
        	 {
        		 final String fileMsg = chatMsg.replace("[FILE]", "");
        		 
        		 // On partner rows only a "jpg" extension, in any case, switches the row to image
        		 // mode.
        		 if ("JPG".equals(Util.getExtension(fileMsg).toUpperCase()))
        		 {
        			 msg_you.setVisibility(View.GONE);
        			 msg_img_you.setVisibility(View.VISIBLE);
        			 
        			 imageLoader.displayImage(fileMsg, msg_img_you, options);
        			 msg_img_you.setOnClickListener(new View.OnClickListener()
        			 {
        				 @Override
        				 public void onClick(View v)
        				 {
        					 Intent i = new Intent(mContext, ChatPhotoViewActivity.class);
        					 i.putExtra("fileName", fileMsg);
        					 mContext.startActivity(i);
        				 }
        			});
        		 }
        	 }
        	 else
        	 {
        		 msg_you.setVisibility(View.VISIBLE);
        		 msg_img_you.setVisibility(View.GONE);
        		 
        		 msg_you.setText(chatMsg);
        	 }
        	 
         } 
         else if (type == 1)
         {
        	 TextView msg_my = (TextView)v.findViewById(R.id.txt_chat_msg_my);
        	 ImageView msg_img_my = (ImageView)v.findViewById(R.id.txt_chat_img_my);
        	
        	 TextView time_my = (TextView)v.findViewById(R.id.text_time_my);
        	
        	 // Own rows start with the image hidden, and the branch below then sets both views.
        	 msg_img_my.setVisibility(View.GONE);
        	 
        	 final String chatMsg = Util.trim(msgVo.getMemo());
        	 final String chatTime = Util.trim(msgVo.getReg_date());
        	 
        	 time_my.setText(chatTime);
        	 
        	// Unlike partner rows, own rows show any "[FILE]" memo as an image, whatever its
        	// extension.
        	if (chatMsg.indexOf("[FILE]") >= 0)
        	{
        		final String fileMsg = chatMsg.replace("[FILE]", "");
        		
        		msg_my.setVisibility(View.GONE);
        		msg_img_my.setVisibility(View.VISIBLE);
        		
        		imageLoader.displayImage(fileMsg, msg_img_my, options);
        		
	        	msg_img_my.setOnClickListener(new View.OnClickListener()
        		{
        			@Override
        			public void onClick(View v)
        			{
        				// The stripped image address is passed as "fileName" so the viewer can
        				// open the full image.
        				Intent i = new Intent(mContext, ChatPhotoViewActivity.class);
        				i.putExtra("fileName", fileMsg);
        				 mContext.startActivity(i);
        			}
        		});
        	}
        	else
        	{
        		 msg_my.setVisibility(View.VISIBLE);
        		 msg_img_my.setVisibility(View.GONE);
        		 
        		 msg_my.setText(chatMsg);
        	}
        	 
         }
      }
      
      return v;
   }
}
