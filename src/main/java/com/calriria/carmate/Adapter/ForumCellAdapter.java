/*
 * Binds a list of forum posts, held as CellEntityV2 rows, into cell_forums list rows and wires
 * each row's follow, reply, profile, picture and voice controls. getView reuses one viewHolder per
 * row view, and the holder's listeners act on whichever entity the holder last bound. Posts come
 * in two shapes, told apart by whether the contents value is empty. That choice decides which text
 * and counters a row shows, which request the follow button sends and what the voice button reads.
 * Pictures go into a nested ImageGridAdapter whose thumbnails ImageDownloadThreadV2 loads in the
 * background.
 */
package com.calriria.carmate.Adapter;

import NetWork.ProgressSocket;
import NetWork.ProgressSocketPost;
import NetWork.QueryString;

import Tools.VoiceText;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.Control.ImageShowPop;
import com.calriria.carmate.Control.RoundImageView;
import com.calriria.carmate.Main.MainAct;
import com.calriria.carmate.R;
import com.calriria.carmate.View.SendTopicAct;
import com.calriria.carmate.View.UserInfoAct;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class ForumCellAdapter extends BaseAdapter {

    /**
     * This is the caller's list itself, not a copy, so every insert made by the add methods below
     * is also seen by the caller.
     */
    private ArrayList<CellEntityV2> AdapterEntitys=null;
    private BaseAct context=null;
    public ForumCellAdapter(BaseAct context,ArrayList<CellEntityV2> AdapterEntitys){
        this.context=context;
        this.AdapterEntitys=AdapterEntitys;
    }

    /**
     * Appends a page of posts at the end and redraws.
     */
    public void addItem(ArrayList<CellEntityV2> entities){
        AdapterEntitys.addAll(entities);
        notifyDataSetChanged();
    }

    /**
     * Inserts Entity at index 0 by snapshotting the list, clearing it and re-adding the old items
     * after it, so [A,B] becomes [Entity,A,B].
     */
    public void addFirstItem(CellEntityV2 Entity){
        ArrayList<CellEntityV2> tempArray=new ArrayList<CellEntityV2>();
        for(CellEntityV2 i : AdapterEntitys){
            tempArray.add(i);
        }
        AdapterEntitys.clear();
        AdapterEntitys.add(Entity);
        for(CellEntityV2 i : tempArray){
            AdapterEntitys.add(i);
        }
        tempArray.clear();
        notifyDataSetChanged();
    }

    /**
     * Inserts Entity at index 1 and keeps the current first item on top, so [A,B] becomes
     * [A,Entity,B]. On an empty list, tempArray.get(0) throws IndexOutOfBoundsException.
     */
    public void addTowFirstItem(CellEntityV2 Entity){
        ArrayList<CellEntityV2> tempArray=new ArrayList<CellEntityV2>();
        for(CellEntityV2 i : AdapterEntitys){
            tempArray.add(i);
        }
        AdapterEntitys.clear();
        AdapterEntitys.add(tempArray.get(0));
        AdapterEntitys.add(Entity);
        for(int i=1;i<tempArray.size();i++){
            AdapterEntitys.add(tempArray.get(i));
        }
        tempArray.clear();
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return AdapterEntitys.size();
    }

    @Override
    public Object getItem(int position) {
        return AdapterEntitys.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("InflateParams")
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
        viewHolder vh=null;
        // Listeners are attached once per holder. They read vh.Entity, which is reassigned on
        // every bind, so a recycled row acts on the item it currently shows.
        if(convertView==null){
            vh=new viewHolder();
            // With a null parent, the layout params on the root of cell_forums are not applied
            // against the list.
            convertView= LayoutInflater.from(context).inflate(R.layout.cell_forums, null);
            vh.tv_nickname=(TextView)convertView.findViewById(R.id.tv_nickname);
            vh.tv_content=(TextView)convertView.findViewById(R.id.tv_content);
            vh.tv_AttentionCount=(TextView)convertView.findViewById(R.id.tv_AttentionCount);
            vh.tv_ReplyCount=(TextView)convertView.findViewById(R.id.tv_ReplyCount);
            vh.img_AttentionCount=(ImageView)convertView.findViewById(R.id.img_AttentionCount);
            vh.img_ReplyCount=(ImageView)convertView.findViewById(R.id.img_ReplyCount);
            vh.img_Face=(RoundImageView)convertView.findViewById(R.id.img_Face);
            vh.tv_time=(TextView)convertView.findViewById(R.id.tv_time);
            vh.tv_res=(TextView)convertView.findViewById(R.id.tv_res);
            vh.pb_the=(ProgressBar)convertView.findViewById(R.id.pb_the);
            vh.gv_pic=(GridView)convertView.findViewById(R.id.gv_pic);
            vh.pb_voice=(ProgressBar)convertView.findViewById(R.id.pb_voice);
            vh.iv_voiceplay=(ImageView)convertView.findViewById(R.id.iv_voiceplay);
            vh.img_AttentionCount.setOnClickListener(vh.CollectOnclick);
            vh.img_ReplyCount.setOnClickListener(vh.ReplyOnClick);
            vh.img_Face.setOnClickListener(vh.UserFaceOnClick);
            vh.gv_pic.setOnItemClickListener(vh.onShowImage);
            vh.iv_voiceplay.setOnClickListener(vh.onVoicePlay);
            convertView.setTag(vh);
        }else{
            vh=(viewHolder)convertView.getTag();
        }
        CellEntityV2 Entity=AdapterEntitys.get(position);
        try {
            // This must be set on every bind, because every click listener of the holder reads it.
            // A view bound to another row drops the picture grid it made for the previous one.
            if(vh.Entity!=Entity){
                vh.picAdapter=null;
                vh.picDownThread=null;
            }
            vh.Entity=Entity;
            vh.tv_nickname.setText(Entity.getValueWithKey("nickname"));
            // The counters are shown again on each bind; the checks below hide what this row lacks.
            vh.img_ReplyCount.setVisibility(View.VISIBLE);
            vh.tv_ReplyCount.setVisibility(View.VISIBLE);
            vh.img_AttentionCount.setVisibility(View.VISIBLE);
            vh.tv_AttentionCount.setVisibility(View.VISIBLE);
            // An empty contents value marks the first shape: text from content, follow count from
            // fnum and reply count from rnum. Otherwise the row shows contents and push and hides
            // the reply pair.
            if(Entity.getValueWithKey("contents").equals("")){
                vh.tv_content.setText(Entity.getValueWithKey("content"));
                vh.tv_AttentionCount.setText(Entity.getValueWithKey("fnum"));
                vh.tv_ReplyCount.setText(Entity.getValueWithKey("rnum"));
            }else{
                vh.tv_content.setText(Entity.getValueWithKey("contents"));
                vh.tv_ReplyCount.setText(String.valueOf(position));
                vh.tv_ReplyCount.setVisibility(View.GONE);
                vh.img_ReplyCount.setVisibility(View.GONE);
                vh.tv_AttentionCount.setText(Entity.getValueWithKey("push"));
            }
            // This check runs after the branch above, so type 1 hides all four counter views
            // whatever shape the post has.
            if(Entity.getType()==1){
            	vh.img_ReplyCount.setVisibility(View.GONE);
            	vh.tv_ReplyCount.setVisibility(View.GONE);
                vh.img_AttentionCount.setVisibility(View.GONE);
                vh.tv_AttentionCount.setVisibility(View.GONE);
            }
            vh.tv_time.setText(Entity.getValueWithKey("time"));
            vh.tv_res.setText(Entity.getValueWithKey("source"));
            // Until getUserFace returns a bitmap, a progress bar stands in for the face. The
            // hidden face view is reset to the default image so a recycled row doesn't keep the
            // previous row's picture.
            if(Entity.getUserFace()!=null){
                vh.pb_the.setVisibility(View.GONE);
                vh.img_Face.setImageBitmap(Entity.getUserFace());
                vh.img_Face.setVisibility(View.VISIBLE);
            }else{
                vh.pb_the.setVisibility(View.VISIBLE);
                vh.img_Face.setVisibility(View.GONE);
                vh.img_Face.setImageResource(R.drawable.defaultface);
            }


            // Each pic value becomes one grid cell. With no values, the grid is hidden.
            ArrayList<String> picString=Entity.getValuesWithKey("pic");
            if(picString.size()==0){
                vh.gv_pic.setVisibility(View.GONE);
            }else{
                // Entitys is filled only when a new grid adapter is built. The adapter and the
                // task are cleared together when the holder moves to another row, so a new task
                // starts alongside a new adapter and gets the filled list.
                ArrayList<CellEntityV2> Entitys=new ArrayList<CellEntityV2>();
                // The grid adapter and its download task are created once per bound row and kept
                // on later redraws of that row.
                if(vh.picAdapter==null){
	                for(String i : picString){
	                    CellEntityV2 e=new CellEntityV2();
	                    // For a pic value P, the row string becomes
	                    // <pic>P</pic><small>P&small=1</small>. The download below is keyed on
	                    // small, and onShowImage later passes both small and pic to ImageShowPop.
	                    e.setRowString("<pic>"+i+"</pic><small>"+i+"&small=1</small>");
	                    // This sends ImageDownloadThreadV2 down its text path, which expects
	                    // return and row fields and decodes row from Base64.
	                    e.setPhotoBase64(true);
	                    Entitys.add(e);
	                }
                	vh.picAdapter=new ImageGridAdapter(context, Entitys);
                }
                vh.gv_pic.setVisibility(View.VISIBLE);
                vh.gv_pic.setAdapter(vh.picAdapter);
                
                if(vh.picDownThread==null){
                	// The key small selects the URL to fetch. With no handler, nothing is
                	// signalled at the end, so state 0 goes unused. Each finished picture redraws
                	// picAdapter through progress updates.
                	vh.picDownThread=new ImageDownloadThreadV2(context, vh.picAdapter, Entitys, "small", null, 0);
                	vh.picDownThread.execute();
                }
            }
        } catch (Exception e) {
            // Any exception while binding is shown as a toast with its message, and the partly
            // bound view is still returned.
            context.ShowToast(e.getMessage());
        }
        return convertView;
    }

    /**
     * One holder is made per inflated row view and kept in its tag. As an inner class, it reaches
     * the adapter's context and notifyDataSetChanged.
     */
    private class viewHolder{
        private CellEntityV2 Entity=null;
        private TextView tv_nickname=null;
        private TextView tv_content=null;
        private TextView tv_AttentionCount=null;
        private TextView tv_ReplyCount=null;
        private ImageView img_AttentionCount=null;
        private ImageView img_ReplyCount=null;
        private RoundImageView img_Face=null;
        private TextView tv_time=null;
        private TextView tv_res=null;
        private ProgressBar pb_the=null;
        private GridView gv_pic=null;
        private ImageGridAdapter picAdapter=null;
        private ImageDownloadThreadV2 picDownThread=null;
        private ProgressBar pb_voice=null;
        private ImageView iv_voiceplay=null;

        /**
         * For posts with empty contents, this sends a request through ProgressSocket and bumps
         * fnum. For the other shape, it uses ProgressSocketPost and bumps push. Both pass the
         * post's second value to addFollowTalkWithId.
         */
        private View.OnClickListener CollectOnclick=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(Entity.getValueWithKey("contents").equals("")){
                	new ProgressSocket(AttentionHandler,QueryString.getInstance().GetQueryString(context,QueryString.APIKey.addFollowTalkWithId,Entity.getValueWithKey("second")),0).start();
                	// The counter is raised locally as soon as the request starts, without waiting
                	// for a reply, and shows on the next redraw. Integer.parseInt needs the stored
                	// count to be a decimal number, so fnum 7 becomes 8.
                	Entity.replaceValueWithKey("fnum", String.valueOf(Integer.parseInt(Entity.getValueWithKey("fnum"))+1));
                }else{
                	new ProgressSocketPost(AttentionHandler,QueryString.getInstance().GetQueryString(context,QueryString.APIKey.addFollowTalkWithId,Entity.getValueWithKey("second")),1).start();
                	Entity.replaceValueWithKey("push", String.valueOf(Integer.parseInt(Entity.getValueWithKey("push"))+1));
                }
            }
        };

        /**
         * This handler is bound to the main looper, so dismissing the popup, showing toasts and
         * calling notifyDataSetChanged all happen on the UI thread. The two states it tests, 0 and
         * 1, are the values CollectOnclick passes as the last constructor argument.
         */
        private final Handler AttentionHandler= new Handler(Looper.getMainLooper()) {
            /*
             * handleMessage为处理消息的方法
             * 当子线程使用sendMessage()；发送消息时,此方法将会被调用
             */
            @Override
            public void handleMessage(Message msg) {
                // A missing state key reads as 0 and shows the follow toast. Any value other than
                // 0 or 1 shows no toast but still dismisses the loading popup and redraws.
                int state = msg.getData().getInt("state");
                context.dismissLoadingPopup();
                if(state==0){
                    context.ShowToast("成功关注");
                }
                if(state==1){
                    context.ShowToast("成功赞一个");
                }
                notifyDataSetChanged();
            };
        };

        /**
         * Type 1 is used when hosted in ForumAct, 4 otherwise. Inside MainAct (the forum tab), the
         * activity is started through the parent MainAct. ForumAct is matched by its class name
         * string, so renaming that class changes this behaviour.
         */
        private View.OnClickListener ReplyOnClick=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        SendTopicAct.class);
                if(context.getClass().getName().equals("com.calriria.carmate.View.ForumAct")){
                    intent.putExtra("Type", 1);
                }else{
                    intent.putExtra("Type", 4);
                }
                intent.putExtra("Title", "回复");
                // The whole raw row string is put in the intent, so SendTopicAct gets every field
                // of the post being replied to.
                intent.putExtra("rowString", Entity.getRowString());
                if(context.getParent() instanceof MainAct){
                    ((MainAct)context.getParent()).ShowActivity(intent);
                }else{
                    context.ShowActivity(intent, 0);
                }
            }
        };

        private View.OnClickListener UserFaceOnClick=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        UserInfoAct.class);
                // The face is sent only once it has loaded, re-encoded as JPEG at quality 100 into
                // the face byte array. Without it, only userid is passed.
                if(Entity.getUserFace()!=null){
                    ByteArrayOutputStream baos=new ByteArrayOutputStream();
                    Entity.getUserFace().compress(Bitmap.CompressFormat.JPEG, 100, baos);
                    intent.putExtra("face", baos.toByteArray());
                }
                intent.putExtra("userid", Entity.getValueWithKey("userid"));
                if(context.getParent() instanceof MainAct){
                    ((MainAct)context.getParent()).ShowActivity(intent);
                }else{
                    context.ShowActivity(intent);
                }
            }
        };
        /**
         * The tapped cell's entity comes from the grid's own adapter, not from the post. Its
         * getUserFace holds the thumbnail ImageDownloadThreadV2 stored there, so a tap on a cell
         * that hasn't loaded yet does nothing.
         */
        private AdapterView.OnItemClickListener onShowImage=new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                CellEntityV2 clickEntity=(CellEntityV2)parent.getAdapter().getItem(position);
                if(clickEntity.getUserFace()!=null){
                    // The popup is shown first, and context.popupView is then handed to
                    // ImageShowPop.CreateView with the small and full picture addresses.
                    context.showPopup(R.layout.pop_imageshow, context.getWindow().getDecorView());
                    new ImageShowPop(context, clickEntity.getValueWithKey("small"), clickEntity.getValueWithKey("pic")).CreateView(context.popupView);
                }
            }
        };

        /**
         * Reads aloud the same text the row shows: content for posts with empty contents, contents
         * otherwise. A new VoiceText is made on each tap and given this row's play icon and
         * progress bar.
         */
        private View.OnClickListener  onVoicePlay=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(Entity.getValueWithKey("contents").equals("")){
	                new VoiceText(context, iv_voiceplay, pb_voice).PlayText(Entity.getValueWithKey("content"));
            	}else{
            		new VoiceText(context, iv_voiceplay, pb_voice).PlayText(Entity.getValueWithKey("contents"));
            	}
            }
        };

    }
}
