/*
 * Runs a violation lookup for one vehicle. Start returns a result cached the same day, or else
 * asks the gateway for a check code. SendSocketHandler then acts on the reply's state and
 * returnflag: it may query at once, show a picture popup, or start IllegalClientQuery so the
 * device queries the site itself. When the code is submitted, either the gateway query runs or
 * IllegalClientQuery runs again as the final step. A state 1 result is cached under "hphm,hpzl"
 * and passed to the listener. The handler writes client, isClientPost and HtmlRes, and the click
 * listeners read them.
 */
package com.calriria.carmate.Control;

import DataBase.CacheDb;

import NetWork.ProgressSocket;
import NetWork.QueryString;

import Tools.MessageBox;
import Tools.Tools;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.R;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

//车辆违章记录
public class IllegalQuery {

	private BaseAct context;
	private OnIllegalQueryListening mOnIllegalQueryListening = null;
	private String hphm;
	private String hpzl;
	private String fdjh;
	/**
	 * Taken from the reply's "client" tag and sent back with the code in getwfList; refreshing the
	 * picture clears it.
	 */
	private String client;
	private String validateCode;
	private String HtmlRes;
	/**
	 * Once a clientcode reply sets this, it stays true for the life of this object, and every
	 * submit goes through IllegalClientQuery with HtmlRes.
	 */
	private boolean isClientPost=false;
	
	//构造函数
	public IllegalQuery(BaseAct context,String hphm, String hpzl,String fdjh){
		this.context=context;
		this.hphm=hphm;
		this.hpzl=hpzl;
		this.fdjh=fdjh;
		this.client="";
		this.validateCode="";
	}
	
	public void setOnIllegalQueryListening(OnIllegalQueryListening listener){		
		this.mOnIllegalQueryListening = listener;				
	}

	//开始执行
	public void Start(){
		
		// The handler checks for null to tell whether a popup already exists, so clearing it makes
		// the first picture reply build a new one.
		context.popupView=null;
		
		//马上判断数据库是否在一天内
		String rowString=CacheDb.getInstance().getInfo(hphm+","+hpzl);
		if(!rowString.equals("")){
			SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date oldDate;
			try {
				oldDate = dateformat.parse(Tools.getMarkString(rowString, "key_remark"));
				Date newDate=new Date();
				// Both times are cut to whole days since the epoch (UTC) before subtracting, so
				// "days<1" means the same UTC day, not the last 24 hours. For example, saved at
				// 23:50 and checked at 00:10 gives 1, so the lookup runs again. With no listener
				// set, it also falls through to the network.
				double days=(newDate.getTime()/(1000 * 60 * 60 * 24))-(oldDate.getTime()/(1000 * 60 * 60 * 24));
				if(days<1){
					if(mOnIllegalQueryListening!=null){
						mOnIllegalQueryListening.OnIllegalQueryResult(Tools.getMarkString(rowString, "key_value"));
						return ;
					}
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		
		//马上执行方法
		context.showLoadingPopup();
		new ProgressSocket(SendSocketHandler,QueryString.getInstance().GetQueryString(context,QueryString.APIKey.getCheckCode,hphm,hpzl,fdjh),0).start();
	}
	
	//回调Socke数据
	private final Handler SendSocketHandler=new Handler(Looper.getMainLooper()){
		public void handleMessage (Message msg) {//此方法在ui线程运行
			context.dismissLoadingPopup();
			if(context.popupView!=null){
				context.popupView.findViewById(R.id.pb_the).setVisibility(View.GONE);
			}
			
			int state=msg.getData().getInt("state");
			String res=msg.getData().getString("res");
			
			// States 2 (the site's picture, no gateway reply), 3, 998 and 999 enter this block
			// whatever the return code is; only states 0 to 3 have a branch below.
			if(Tools.getMarkString(res, "return").equals("00") || state==2 || state==3 || state==999 || state==998){
				if(state==0){
					
						if(Tools.getMarkString(res, "returnflag").equals("nocode")){
							//无验证码
							QueryIllegal();
							
						}else if(Tools.getMarkString(res, "returnflag").equals("bigimage")){
							//大图片验证方式
							if(context.popupView==null){
								context.showPopup(R.layout.pop_bigimagecode,context.getWindow().getDecorView());
								context.popupView.findViewById(R.id.btn_Submit).setOnClickListener(submitVcodeOnClick);
						        context.popupView.findViewById(R.id.btn_vCode).setOnClickListener(vCodeOnClick);
							}
							  EditText et_vCode = (EditText)context.popupView.findViewById(R.id.et_vCode);
							  et_vCode.setHint(Tools.getMarkString(res, "placeholder"));
						      setVcodeImage(res);  
						}else if(Tools.getMarkString(res, "returnflag").equals("clientcode")){
							//客户端提交
							isClientPost=true;
							HtmlRes=res;
							context.showLoadingPopup();
							// Runs the picture pass with an empty code; its state 2 reply puts the
							// site's picture into pop_imagecode.
							new IllegalClientQuery(hphm,hpzl,fdjh,"",res,SendSocketHandler,false,context).start();
						}else{ 
							//验证码处理
							if(context.popupView==null){
								context.showPopup(R.layout.pop_imagecode,context.getWindow().getDecorView());
								context.popupView.findViewById(R.id.btn_Submit).setOnClickListener(submitVcodeOnClick);
						        context.popupView.findViewById(R.id.btn_vCode).setOnClickListener(vCodeOnClick);
							}
						    setVcodeImage(res);
						}
				}else if(state==1){
					//得到最终结果
					
					/*保存数据到数据库*/
				   Date now=new Date();
				   SimpleDateFormat dateformat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				   // Stores the result together with the current time, which Start reads back as
				   // key_remark.
				   CacheDb.getInstance().setInfo(hphm+","+hpzl, res, dateformat.format(now));
					
					if(mOnIllegalQueryListening!=null){
					   mOnIllegalQueryListening.OnIllegalQueryResult(res);
				    }
				}else if(state==2){
					//下一步
					
					if(context.popupView==null){
						context.showPopup(R.layout.pop_imagecode,context.getWindow().getDecorView());
						context.popupView.findViewById(R.id.btn_Submit).setOnClickListener(submitVcodeOnClick);
				        context.popupView.findViewById(R.id.btn_vCode).setOnClickListener(vCodeOnClick);
					}
					
					ImageButton btn_vCode = (ImageButton)context.popupView.findViewById(R.id.btn_vCode);
					// The byte array is null when the picture pass made no requests.
					if(msg.getData().getByteArray("imageData")!=null){
						InputStream Is = new ByteArrayInputStream(msg.getData().getByteArray("imageData"));
						Bitmap bmp = BitmapFactory.decodeStream(Is);
						btn_vCode.setImageBitmap(bmp);
					}
					
				}else if(state==3){
					//报错
					MessageBox.Show(context, "提示", res, "确定");
				}
			}else{
				// Any other reply shows its returnflag text, or the generic network error with the
				// state if there is none.
				String error="网络错误！"+state;
				if(!Tools.getMarkString(res, "returnflag").equals("")){
					error=Tools.getMarkString(res, "returnflag");
				}
				context.ShowToast(error);
			}
		}
	};

	//刷新验证码
	View.OnClickListener vCodeOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			// Clears the old code and client so a stale pair cannot be sent after the picture is
			// refreshed.
			validateCode="";
			client="";
			context.popupView.findViewById(R.id.pb_the).setVisibility(View.VISIBLE);
			new ProgressSocket(SendSocketHandler,QueryString.getInstance().GetQueryString(context,QueryString.APIKey.getCheckCode,hphm,hpzl,fdjh),0).start();
		}
	};


    //提交验证码
	View.OnClickListener submitVcodeOnClick=new View.OnClickListener() {
		@Override
		public void onClick(View v) { 
			EditText et_vCode = (EditText)context.popupView.findViewById(R.id.et_vCode);
			validateCode=et_vCode.getText().toString();
			if(validateCode.equals("")){
				context.ShowToast("请输入验证码");
			}else{
				if(isClientPost){
					context.showLoadingPopup();
					new IllegalClientQuery(hphm,hpzl,fdjh,validateCode,HtmlRes,SendSocketHandler,true,context).start();
				}else{
				    QueryIllegal();//查询
				}
			}
		}
	};
	
	//填入验证码
	private void setVcodeImage(String res){
		 // The validateCode tag holds the picture as Base64.
		 client=Tools.getMarkString(res, "client");
		 ImageButton btn_vCode = (ImageButton)context.popupView.findViewById(R.id.btn_vCode);
		 byte[] Photo=Base64.decode(Tools.getMarkString(res, "validateCode"), Base64.DEFAULT); 

		 if(Photo!=null){
			 InputStream Is = new ByteArrayInputStream(Photo);
			 Bitmap bmp = BitmapFactory.decodeStream(Is);
			 btn_vCode.setImageBitmap(bmp);
		}
	}
	
	//执行查询交通违法
	private void QueryIllegal(){
		    // Closes the picture popup before sending the typed code and client value to the
		    // gateway.
		    context.dismissPopup();
			context.showLoadingPopup();
	        new ProgressSocket(SendSocketHandler,QueryString.getInstance().GetQueryString(context,QueryString.APIKey.getwfList,hphm,hpzl,fdjh,validateCode,client),1).start();
	}

	/**
	 * Receives the raw result string, whether it comes from the cache or from a fresh query.
	 */
	public interface OnIllegalQueryListening {
		public void OnIllegalQueryResult(String res);
	}
}
