/*
 * Builds the request strings for every server call. Each APIKey holds a path or full URL template
 * with %s slots, and some also hold position or time placeholders. GetQueryString URL-encodes the
 * caller's arguments and fills the slots in order. It then swaps in the current coordinates and
 * timestamp and appends the user id, app version and client type. Templates beginning with
 * "UP004|" and using "||" in place of "?" go through the same steps, so that prefix reaches the
 * caller unchanged.
 */
package NetWork;

import Tools.UserInfo;

import android.content.Context;

import com.calriria.carmate.CarMatApplication;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;


public class QueryString
{
	/**
	 * Lazily created by getInstance and shared by all later callers; the class keeps no
	 * per-request state.
	 */
	static QueryString Instance;
	public static final String TransPage = "";
	/** Where a query takes the position; filled in when the query is made, not when APIKey loads. */
	static final String GPS = "{gps}";
	/** Where a query takes the current time, filled in the same way. */
	static final String TIME = "{time}";
	/**
	 * Returns the one shared instance, creating it on the first call.
	 */
	public static QueryString getInstance()
	{
		if (Instance == null)
		{
			Instance = new QueryString();
		}
		return Instance;
	}
	public enum APIKey
	{

		/**
		 * Has no %s slots, so GetQueryString should be called with no extra arguments; only the
		 * position placeholder is filled.
		 */
		GetHome("/cyh/index.php?Mode=Index5&Action=getIndex" + GPS),
		
		/**
		 * Its own userId and ver are separate from the ones GetDefaultString adds, so the finished
		 * query carries both sets.
		 */
		Login("/vehIllegalQuery/index.php?mod=Member&act=Login&pwd=%s&clientType=Android&userId=%s&ver=" + CarMatApplication.getInstance().versionName + "&username=%s"),   
		
		/**
		 * Arguments fill the four %s slots strictly in order. String.format throws if fewer are
		 * passed and ignores any extras.
		 */
		getTalkListWithBoardId("/cyh/index.php?Mode=Talk&Action=getTalk&boardId=%s&pagesize=%s&page=%s%s"),  
		
		getWeiBoRoadList("/cyh/index.php?Mode=Interaction&Action=getList&typeId=0&pagesize=%s&page=%s"),   
		
		
		getMyTalkWithPageSize("/cyh/index.php?Mode=Talk&Action=getTalk&pagesize=%s&page=%s&type=p%s"),      
		getMyReplyTalkWithPageSize("/cyh/index.php?Mode=Talk&Action=getTalk&pagesize=%s&page=%s&type=r%s"),   
		getMyFollowTalkWithPageSize("/cyh/index.php?Mode=Talk&Action=getTalk&pagesize=%s&page=%s&type=follow%s"),   
		getHeTalkWithPageSize("/cyh/index.php?Mode=Talk&Action=getTalk&pagesize=%s&page=%s&type=other&otherUserId=%s%s"),   
		
		addFollowTalkWithId("/cyh/index.php?Mode=Talk&Action=addFollowTalk&talkId=%s"),     
		/**
		 * The comment text is encoded once, when the enum loads, unlike the %s arguments, which
		 * are encoded on every call.
		 */
		addCommentPraiseWithId("UP004|/cyh/index.php||Mode=Interaction&Action=addComment&id=%s&good=0&comment="+ URLEncoder.encode("对我有帮助，赞一个")),  
		getTalkReplyWithId("/cyh/index.php?Mode=Talk&Action=getTalkReply&tid=%s&pagesize=%s&page=%s"),        
		getWeiboRoadReplyList("/cyh/index.php?Mode=Interaction&Action=commentList&pId=%s&pagesize=%s&page=%s"),   
		
		sendTalkWithBoardId("UP004|/cyh/index.php||Mode=Talk&Action=addTalk&boardId=&typeId=1&title=&contents=%s&voice=%s&pic=&voicelen=%s"+GPS),     
		sendTalkReplyWithtId("UP004|/cyh/index.php||Mode=Talk&Action=addTalkReply&tid=%s&typeId=1&title=&contents=%s&voice=%s&pic=&voicelen=%s&reuserId=%s"+GPS),     
		setNickName("/vehIllegalQuery/index.php?mod=Member&act=EditNickname&nickname=%s&username=%s"),      
		uploadTalkPhoto("UP004|/cyh/index.php||Mode=Talk&Action=addPic&talkId=%s&pic=%s"),      
		
		getHotTypeList("/cyh/index.php?Mode=HotList&Action=hotType"),      
		getUserInfo("/cyh/index.php?Mode=User&Action=getUserInfo&id=%s"),   
		addFriend("/cyh/index.php?Mode=Friend&Action=addFriend&otherUser=%s"),      
		addBlackUser("/cyh/index.php?Mode=Friend&Action=addBlackUser&otherUser=%s"),      
		getFriendList("/cyh/index.php?Mode=Friend&Action=friendList"),      
		getMessage("/cyh/index.php?Mode=PrivateMessage&Action=contactList"),      
		getBlackList("/cyh/index.php?Mode=Friend&Action=balckUser"),        
		getMessageDiglog("/cyh/index.php?Mode=PrivateMessage&Action=messageList&otherUser=%s&page=1&pagesize=50"),      
		friendVerify("/cyh/index.php?Mode=Friend&Action=friendVerify&id=%s&agree=%s&remark="),   
		submitMessageWithReuserId("UP004|/cyh/index.php||Mode=PrivateMessage&Action=sendMessage&typeId=1&reuserId=%s&title=&contents=%s&voice=&pic=%s&voicelen=0"+GPS),       
		getUserInfoByKey("/cyh/index.php?Mode=User&Action=getUserInfoByHphm&hphm=%s"),       
		
		getUserExtraInfo("/cyh/index.php?Mode=Member&Action=getExtraInfo&id=%s"),   
		updateUserPasswordWithOld("/vehIllegalQuery/index.php?mod=Member&act=ResetPwd&pwd=%s&newpwd=%s&username=%s"),   
		getPushSwitch("/cyh/index.php?Mode=User&Action=getPushSwitch"),   
		updatePushSwitchWithSystempush("/cyh/index.php?Mode=User&Action=updatePushSwitch&systempush=%s&talkpush=%s&privatepush=%s&weatherpush=%s"),   
		
		
		getFeedbackList("/cyh/index.php?Mode=User&Action=feedbackList&pagesize=100"),   
		sendFeedback("UP004|/vehIllegalQuery/index.php||mod=Member&act=Feedback&contents=%s&username=%s"),     
		getFeedbackReply("/cyh/index.php?Mode=User&Action=feedbackReply&feedid=%s"),   
		getProvince("/cyh/index.php?Mode=City&Action=getProvince"),    
		getCity("/cyh/index.php?Mode=City&Action=getCity&id=%s"),     
		
		setCity("/cyh/index.php?Mode=City&Action=updateCity&cityId=%s"),     
		getOil("/cyh/index.php?Mode=Index5&Action=getOilPrice"),     
		getOilInfo("/cyh/index.php?Mode=Notice&Action=getNotice&typeId=3"),     
		/**
		 * Unlike most entries, this is a complete URL with scheme and host rather than a path.
		 */
		getWeatherContentWithId("http://"+ CarMatApplication.getInstance().NetGate+"/cyh/index.php?Mode=Weather&Action=getContent&id=%s"),     
		getWeather("/cyh/index.php?Mode=NewIndex&Action=getWeather"),     
		
		getWeatherWarn("/cyh/index.php?Mode=Weather&Action=weatherWarnList"),     
		getTodayWeatherPic("/cyh/index.php?Mode=index5&Action=getTodayWeatherPic"),     
		getNoteList("/cyh/index.php?Mode=Note&Action=noteList&start=%s&end=%s"),     
		getNoteTypeList("/cyh/index.php?Mode=Note&Action=typeList"),     
		addNoteWithMoney("UP004|/cyh/index.php||Mode=Note&Action=addNote&money=%s&company=%s&remark=%s&typeId=%s"),     
		
		addNoteType("/cyh/index.php?Mode=Note&Action=addType&typeName=%s"),     
		getCarList("/cyh/index.php?Mode=User&Action=getCarList"),     
		getCheckCode("/cyh/index.php?Mode=Car&Action=getCheckCode&type=new&hphm=%s&hpzl=%s&fdjh=%s"),     
		getwfList("/cyh/index.php?Mode=Car&Action=wfList&hphm=%s&hpzl=%s&fdjh=%s&validateCode=%s&client=%s&page=1&pageSize=1000"),     
		addCar("/cyh/index.php?Mode=Car&Action=addCarInfo&hphm=%s&hpzl=%s&fdjh=%s"),     
		
		deleteCar("/cyh/index.php?Mode=Car&Action=delCarInfo&hphm=%s&hpzl=%s&fdjh=%s"),     
		getParamByWebContent("UP004|/cyh/index.php||Mode=MobilePostData&Action=getParamByWebContent&hphm=%s&hpzl=%s&fdjh=%s&web=%s"),     
		MobilePostData("UP004|/cyh/index.php||Mode=MobilePostData&Action=dataDeal&hphm=%s&hpzl=%s&fdjh=%s&web=%s"),     
		getMemberState("/cyh/index.php?Mode=User&Action=checkMemberState"),     
		getMemberInfo("/cyh/index.php?Mode=Member&Action=getInfoById&id=%s"),     
		
		getAutoBrand("/cyh/index.php?Mode=CarInfo&Action=autoBrand"),     
		getAutoBrandNameWithBrand("/cyh/index.php?Mode=CarInfo&Action=autoNameByBrand&brand=%s"),     
		updateMemberInfoWithHPHM("UP004|/cyh/index.php||Mode=Member&Action=updateMemberInfo&hphm=%s&cjh=%s&clpp=%s&clxh=%s&hpzl=%s&fdjh=%s"),     
		RoadMapLogWrite("/cyh/index.php?Mode=Interaction&Action=TrafficLogWrite"),     
		getRoadConditionWithOldDate("/cyh/index.php?Mode=AroundSearch&Action=getRoadCondition&start=%s&end=%s"+GPS),     

		getAroundType("/cyh/index.php?Mode=AroundSearch&Action=aroundType"),     
		RegisterUserWithPhone("UP004|/vehIllegalQuery/index.php||mod=Member&act=RegisterSave&PHONE=%s&PWD=%s"),     
		getClientVersion("/vehillegalquery/index.php?mod=Member&act=AndroidVersion"),     
		getAroundListWithIds("/cyh/index.php?Mode=AroundSearch&Action=getAroundList&ids=%s&width=0.01"+GPS),     
		setUserPassword("/cyh/index.php?Mode=User&Action=editPwd&phone=%s&pwd=%s"),     
		
		/**
		 * The time placeholder is the only one used here. It is replaced with text such as
		 * "2024-01-05 09:30:00", inserted after encoding, so its space and colons are not escaped.
		 */
		addExcptionRecord("UP004|/cyh/index.php||Mode=AppException&Action=addRecord&content=%s&file=%s&time="+TIME),     
		getCommentListWithId("/cyh/index.php?Mode=AroundSearch&Action=getCommentList&pid=%s&pagesize=15&page=%s"),     
		sendPeripheryReviewWithId("UP004|/cyh/index.php||Mode=AroundSearch&Action=addComment&pid=%s&contents=%s&star=%s"),     
		uploadUserPhoto("UP004|/vehIllegalQuery/index.php||mod=Member&act=EditUserPhoto&photo=%s"),     
		updateTokenAndroid("/cyh/index.php?Mode=User&Action=updateTokenAndroid&token=%s"),     
		
		getNoReadPush("http://"+CarMatApplication.getInstance().NetGate+"/cyh/index.php?Mode=Push&Action=getNoReadPush"),     
		updateUserInfoWithName("UP004|/vehIllegalQuery/index.php||mod=Member&act=EditUserInfo&uname=%s&nickname=%s&phone=%s&sex=%s&province=%s&city=%s&birthday=%s"),   
		addAroundInfoWithTypeId("UP004|/cyh/index.php||Mode=AroundSearch&Action=addAroundInfo&typeId=%s&des=%s&tel=%s&addr=%s"+GPS),   
		MemberHome("http://"+CarMatApplication.getInstance().NetGate+"/cyh/member/state.php?1=1"),   
		
		// 交违提交订单
		submitillegalInfoPayOrder("UP004|/cyh/index.php||Mode=OrderPay&Action=genOrder&orderType=illegal&illegalInfo=%s&carInfoId=%s"),  
		updateOrderPayType("/cyh/index.php?Mode=OrderPay&Action=updateOrder&payType=%s&orderNo=%s&infoId=%s&IP=%s"), 
		urlPayHelp("http://"+CarMatApplication.getInstance().NetGate+"/cyh/payhelp/?1=1"), 
		getDriverInfo("/cyh/index.php?Mode=OrderPay&Action=getDriverInfo&hphm=%s"), 
		addDriverInfo("/cyh/index.php?Mode=OrderPay&Action=addDriverInfo&licenseNo=%s&archieveNo=%s&hphm=%s"), 
		getClientIP("http://"+CarMatApplication.getInstance().NetGate+":8090/getClientIP.php?1=1"), 
		editCarInfo("/cyh/index.php?Mode=Car&Action=updateCarInfo&carInfoId=%s&engineNumber=%s&frameNumber=%s"),
		getOrderList("/cyh/index.php?Mode=OrderPay&Action=orderList&orderType=%s&pageSize=%s&page=%s"),
		getCarServiceList("/cyh/index.php?Mode=Index5&Action=getCarServiceList"),
		addCollect("/cyh/index.php?Mode=User&Action=collect&url=%s"),
		
		MobilePostDatadealZnj("UP004|/cyh/index.php||Mode=MobilePostData&Action=dealZnj&web=%s"),  
		// 提交订单
		submitillegalInfoPayZnjOrder("UP004|/cyh/index.php||Mode=OrderPay&Action=genOrder&orderType=illegalZnj&znjInfo=%s&carInfoId=%s"),  
		
		;
		
 		
		/**
		 * Enum constructors are implicitly private; the template is stored through the setter.
		 */
		private APIKey(String url)
		{
			this.setUrl(url);
		}
		private String url;
		public String getUrl()
		{
			return url;
		}
		/**
		 * Each enum constant exists once, so changing its URL here affects every later query built
		 * from that key.
		 */
		public void setUrl(String url)
		{
			this.url = url;
		}
	}

	/**
	 * A latitude of exactly 0 counts as no fix, and the placeholder is then removed completely.
	 * Otherwise, for a latitude of 31.2 and a longitude of 121.5, this gives
	 * "&lat=31.2&lng=121.5".
	 */
	private String getGPSString()
	{
		if(CarMatApplication.getInstance().Latitude==0) return "";
		return "&lat="+CarMatApplication.getInstance().Latitude+"&lng="+CarMatApplication.getInstance().Longitude;
	}
	
	
	/**
	 * Read fresh on each call from a new UserInfo for the given context, so a change of user shows
	 * in the next query.
	 */
	public String GetDefaultString(Context inContext)
	{
		UserInfo user = new UserInfo(inContext);
		return "&userId=" + user.getUserId() + "&ver=" + CarMatApplication.getInstance().versionName + "&clientType=Android";
	}
	/**
	 * Example: key getUserInfo with argument 42 gives
	 * "/cyh/index.php?Mode=User&Action=getUserInfo&id=42&userId=…&ver=…&clientType=Android". An
	 * argument of "a b+c" is encoded to "a+b%2Bc" and then becomes "a%20b%2Bc".
	 */
	public String GetQueryString(Context inContext, APIKey inKey, Object... inQueryArgs)
	{
		Object[] para = new Object[inQueryArgs.length];
		// A null argument throws NullPointerException from toString. If encoding fails, that slot
		// stays null and is formatted as the text "null".
		for(int i = 0;i<inQueryArgs.length;i++){
			try {
				// URLEncoder turns spaces into "+". Replacing "+" with "%20" afterwards touches
				// only those spaces, because a literal plus has already become "%2B".
				para[i] = URLEncoder.encode(inQueryArgs[i].toString(),"utf-8").replace("+", "%20");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		// Placeholders are replaced after formatting, so their contents never pass through the
		// encoder. They must not contain "%", or format would read them as specifiers.
		String query = String.format(inKey.getUrl(), para).replace(GPS, getGPSString()).replace(TIME, getTime("yyyy-MM-dd HH:mm:ss"));
		// Always appended, including to full-URL templates and to templates that already contain
		// ver or clientType.
		query +=GetDefaultString(inContext);
		return query;
	}
	
	
	
	/**
	 * Formats the current moment with the default locale and time zone. A new formatter is built
	 * on each call, so no formatter instance is shared between calls.
	 */
	public String getTime(String Format){
		 Date now = new Date();  
		 SimpleDateFormat dateformat=new SimpleDateFormat(Format);
		 return dateformat.format(now);
	}
}
