/*
 * Runs one step of a vehicle violation lookup on a background thread, following a script of tagged
 * rows held in res. If the step is not final and the script has an "image" section, it replays
 * those rows as GET, POST or session requests and gathers hidden form inputs into Parameter. It
 * then sends the last response bytes to the handler with state 2, so the caller can show the
 * site's verification picture. Otherwise HttpQueryStart fills in the plate, type, engine and code
 * fields, replays the "query" rows and uploads the final page to the gateway, reporting the
 * gateway's reply with state 1. One static HttpCon serves every instance, so the picture pass and
 * the later final pass make their requests through the same object.
 */
package com.calriria.carmate.Control;

import NetWork.HttpCon;
import NetWork.QueryString;
import NetWork.SocketCon;

import Tools.Tools;
import Tools.Trans;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.calriria.carmate.BaseAct;
import com.calriria.carmate.CarMatApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

//车辆违章记录
public class IllegalClientQuery extends Thread{
	/**
	 * Created lazily by the first constructor call and never replaced, so every later query thread
	 * reuses it.
	 */
	private static  HttpCon http=null;
	private String hphm;
	private String hpzl;
	private String fdjh;
	private String vCode;
	private String res;
	/**
	 * Holds form fields as name=value pairs joined by "&". It starts as the placeholder "1=1" so
	 * that each append can begin with "&", and HttpQueryStart strips that placeholder before each
	 * request.
	 */
	private String Parameter;
	private Handler handler;
	private boolean isFinal;
	private BaseAct context;
    
     /**
      * res is the gateway's request script, and isFinal true skips the picture pass. A null
      * context makes run do nothing at all.
      */
     public IllegalClientQuery(String hphm,String hpzl,String fdjh,String vCode, String res,Handler handler,boolean isFinal,BaseAct context){
            this.hphm=hphm;
            this.hpzl=hpzl;
            this.fdjh=fdjh;
            // Turns each "&amp;" in the response into a plain "&".
            this.res=res.replace("amp;", "");
            this.Parameter="1=1";
            this.handler=handler;
            this.isFinal=isFinal;
            this.context=context;
            if(http==null){
             http=new HttpCon();
            }
            this.vCode=vCode;
	}
    
    /**
     * Sends state 3, which IllegalQuery shows to the user in a message box.
     */
    void ShowError(String res){
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt("state", 3);
		b.putString("res", res);
		msg.setData(b);
		handler.sendMessage(msg); 
	}
	public void run(){
        if(context!=null){
            // An empty result means the script has no picture section, so the query runs at once.
            String image=Tools.getMarkString(res, "image");
            //是否进入终点判断
            if(isFinal || image.equals("")){
              HttpQueryStart();
              return ;  
            }
            
            //获取信息
            byte[] imageData = null;
            ArrayList<String> imageList=Tools.getMarkStringList(image, "row");
           for (String i:imageList) {
        		String content="";
        		// Rows marked sendp carry the fields gathered so far as the POST body; other rows
        		// send an empty body.
        		if(Tools.getMarkString(i, "sendp").equals("true")){
        			content=Parameter;
        		}
        		if(Tools.getMarkString(i, "Method").equals("POST")){
        			imageData=http.POSTContent(Tools.getMarkString(i, "url"), content,true,Tools.getMarkString(i, "Host"),Tools.getMarkString(i, "Referer"));
        		}else{
        			if(Tools.getMarkString(i, "getsession").equals("true")){
        			    imageData=http.SETCookie(Tools.getMarkString(i, "url"));
        			}else{
        				imageData=http.GETContent(Tools.getMarkString(i, "url"),true,Tools.getMarkString(i, "Host"),Tools.getMarkString(i, "Referer"));
        			}
        		} 
        		// Parses the response as UTF-8 HTML and appends each input except the five that
        		// HttpQueryStart fills from the user's data. Values here are appended without URL
        		// encoding.
        		if(Tools.getMarkString(i, "saveinput").equals("true")){
               
        			try {
        				//处理
        				String htmlString=new String(imageData,"utf-8");
        				Document doc = Jsoup.parse(htmlString);
        				Elements input=doc.getElementsByTag("input");
        		        for (Element e:input) {
        		        	if(isAddInput(e.attr("name"))){
        		        		Parameter=Parameter+"&"+e.attr("name")+"="+e.attr("value");
        		        	}
        		        }
        			} catch (UnsupportedEncodingException e) {
        				e.printStackTrace();
        			}
        		}
            }
           // State 2 tells the caller to show imageData as the verification picture.
           Message msg = handler.obtainMessage();
           Bundle b = new Bundle();
           b.putInt("state", 2);
           b.putString("res","");
           b.putByteArray("imageData", imageData);
           msg.setData(b);
           handler.sendMessage(msg); 
        }
    }
    
    /**
     * Returns false only for hpzl, hphm, sf, elsep and code. For example, an input named "token"
     * is added, while one named "hphm" is not.
     */
    private boolean isAddInput(String Name){
    	if(!Name.equals("hpzl") && !Name.equals("hphm")
    		&& !Name.equals("sf") && !Name.equals("elsep") && !Name.equals("code")){
    		return true;
    	}else{
    		return false;
    	}
    }
	 
    /*开始连接HTTP*/ 
	private void HttpQueryStart(){
		 // Each row of the "query" section is one request, and they run in order.
		 String queryString=Tools.getMarkString(res, "query");
		 ArrayList<String> queryList= Tools.getMarkStringList(queryString, "row");
	     byte[] queryData = null;
	     
	     /*构建Post参数*/
	     //把汉字的车辆类型转换成编号
	     hpzl=Trans.GetHpzl(hpzl);
	     // The script's hphm, hpzl, elsep, code and sf tags give the site's field names, not
	     // values. When an sf name is given, the first character of the plate is sent separately;
	     // for example, "粤B12345" becomes sf "粤" and hphm "B12345".
	     if(!Tools.getMarkString(res, "hphm").equals("")){
	    	 if(Tools.getMarkString(res, "sf").equals("")){
	    	     Parameter=Parameter+"&"+Tools.getMarkString(res, "hphm")+"="+hphm+"&"+Tools.getMarkString(res, "hpzl")+"="+hpzl+"&"+Tools.getMarkString(res, "elsep")+"="+fdjh+"&"+Tools.getMarkString(res, "code")+"="+vCode;
	    	 }else{
	    		 String sf=hphm.substring(0, 1);
	    		 Parameter=Parameter+"&"+Tools.getMarkString(res, "sf")+"="+sf+"&"+Tools.getMarkString(res, "hphm")+"="+hphm.replace(sf, "")+"&"+Tools.getMarkString(res, "hpzl")+"="+hpzl+"&"+Tools.getMarkString(res, "elsep")+"="+fdjh+"&"+Tools.getMarkString(res, "code")+"="+vCode;
	    	 }
	     }
	     
	     //信息采集
	    for (String i:queryList) {
	    	// Tidies Parameter before each row. For example, "1=1&a=1&&b=2" loses "1=1&" and then
	    	// collapses "&&", which gives "a=1&b=2".
	    	Parameter=Parameter.replace("&=", "").replace("1=1&", "").replace("&&", "&");
	    	//获取信息
    		String content="";
    		if(Tools.getMarkString(i, "sendp").equals("true")){
    			content=Parameter;
    		}
    		
    		
    		if(Tools.getMarkString(i, "Method").equals("POST")){
    			queryData=http.POSTContent(Tools.getMarkString(i, "url"), content,true,Tools.getMarkString(i, "Host"),Tools.getMarkString(i, "Referer"));
    		}else{
    			if(Tools.getMarkString(i, "getsession").equals("true")){
    			    queryData=http.SETCookie(Tools.getMarkString(i, "url"));
    			}else{
    				// For GET, the fields are joined to the url with "&", so the row's url is
    				// expected to carry a query part already.
    				String url=Tools.getMarkString(i, "url");
    				if(Tools.getMarkString(i, "sendp").equals("true")){
    					url=url+"&"+content;
    				}
        			queryData=http.GETContent(url,true,Tools.getMarkString(i, "Host"),Tools.getMarkString(i, "Referer"));
    			}
    		} 
    		if(Tools.getMarkString(i, "saveinput").equals("true")){     
    			try {
    				//处理
    				String htmlString=new String(queryData,"utf-8");
    				Document doc = Jsoup.parse(htmlString);
    				Elements input=doc.getElementsByTag("input");
    		        for (Element e:input) {
    		        	if(isAddInput(e.attr("name"))){
    		        		// Uses the one-argument URLEncoder.encode, which encodes with the
    		        		// platform's default charset.
    		        		Parameter=Parameter+"&"+e.attr("name")+"="+URLEncoder.encode(e.attr("value"));
    		        	}
    		        }
    			} catch (UnsupportedEncodingException e) {
    				// Reports state 3, but the loop goes on with the next row.
    				ShowError(e.getMessage().toString());
    				e.printStackTrace();
    			}
    		}
    		
    		/*需要把网页转到服务器*/
    		if(!Tools.getMarkString(i, "returnserver").equals("")){
    		    String WebContent=Base64.encodeToString(queryData, Base64.DEFAULT);//将字节数组转换为字符串。必须先转成byte
    		   	SocketCon socket=new SocketCon(handler);
    		   	String PostString=socket.SocketConPostString
    		   			(CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort, 
    		   					QueryString.getInstance().GetQueryString(context, QueryString.APIKey.getParamByWebContent, hphm, hpzl, fdjh,WebContent));
    		    Parameter=Parameter+"&"+Tools.getMarkString(PostString, "row").replace("amp;", "");
    		}
    	}
	    
	    //上传数据
	    String WebContent=Base64.encodeToString(queryData, Base64.DEFAULT);//将字节数组转换为字符串。必须先转成byte
	   	SocketCon socket=new SocketCon(handler);
	   	String PostString=socket.SocketConPostString
	   			(CarMatApplication.getInstance().NetGate,CarMatApplication.getInstance().NetGatePort, 
	   					QueryString.getInstance().GetQueryString(context, QueryString.APIKey.MobilePostData, hphm, hpzl, fdjh,WebContent));
        Message msg = handler.obtainMessage();
	    Bundle b = new Bundle();
	    // State 1 carries the gateway's final result, which IllegalQuery caches and passes on to
	    // its listener.
	    b.putInt("state", 1);
	    b.putString("res",PostString);
	    msg.setData(b);
	    handler.sendMessage(msg);      
	}
	   
}
