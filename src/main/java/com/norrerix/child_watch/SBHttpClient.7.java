package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.WristbandFriend;
import com.norrerix.child_watch.bean.WristbandGroup;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
	
	private static HttpClient client = null;
	public static String address = "http://watch-server.example/";
	
	public static SResponse deleteGroup(int gId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"team/del.do");
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(gId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse addFriend(int wristbandId, String phoneNumber, String nick, String friendNick, String message) {
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try {
			method = new PostMethod(address + "friendApply/apply.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", wristbandId+"");
			NameValuePair parm2 = new NameValuePair("machineNO", phoneNumber);
			NameValuePair parm3 = new NameValuePair("nickname", nick);
			NameValuePair parm4 = new NameValuePair("friendNickname", friendNick);
			NameValuePair parm5 = new NameValuePair("sendMsg", message);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3, parm4, parm5 });
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "add friend/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse deleteFriend(int wristbandId, int friendId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"friend/del.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("friendWristbandId", String.valueOf(friendId));
			method.setRequestBody(new NameValuePair[] { parm1, parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse editFriend(int wristbandId, int friendId, String friendRemark, String friendPhone){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"friend/update.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("friendWristbandId", friendId + "");
			NameValuePair parm3 = new NameValuePair("friendNickname", friendRemark);
			NameValuePair parm4 = new NameValuePair("friendShortPhone", friendPhone);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3, parm4});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "edit group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse addWristband2Group(int groupId, String wristMobile, String str){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"teamApply/invite.do");
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(groupId));
			NameValuePair parm2 = new NameValuePair("machineNO", String.valueOf(wristMobile));
			NameValuePair parm3 = new NameValuePair("teamRemark", str);
			method.setRequestBody(new NameValuePair[] { parm1 , parm2, parm3});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "add wristband to group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse deleteWristband2Group(int groupId, int wristbandId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"teamBound/exit.do");
			NameValuePair parm1 = new NameValuePair("teamId", String.valueOf(groupId));
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			method.setRequestBody(new NameValuePair[] { parm1 , parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "delete wristband to group/" + retMsg);
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse getGroupByWId(int wristbandId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address+"team/getTeamByWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "get group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				List<WristbandGroup> rPoints = JSON.parseArray(JSON.parseObject(retMsg).getString("data"),WristbandGroup.class);
				
				respense.setResult(rPoints);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse getGroupDetail(int wristbandId, int groupId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address+"teamBound/getByTeamIdAndWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("teamId", String.valueOf(groupId));
			method.setRequestBody(new NameValuePair[] { parm1 , parm2});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "teamBound/getByTeamIdAndWristbandId"+retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				respense.setResult(JSON.parseObject(retMsg).getString("data"));
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse setNickName(int wristbandId, int groupId, String nickName){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		try{
			method = new PostMethod(address + "teamBound/editWristbandNickname.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair parm2 = new NameValuePair("teamId", groupId +"");
			NameValuePair parm3 = new NameValuePair("wristbandNick", nickName);
			method.setRequestBody(new NameValuePair[] { parm1, parm2, parm3});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "edit group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}

	public static SResponse getFriendsByWId(int wId){
		HttpClient client = getClient();
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address+"friend/getByWristbandId.do");
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wId));
			method.setRequestBody(new NameValuePair[] { parm1});
			client.executeMethod(method);
			String retMsg = method.getResponseBodyAsString();
			Log.v("http client", "get group/" + retMsg);
			
			int code = JSON.parseObject(retMsg).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				List<WristbandFriend> rPoints = JSON.parseArray(JSON.parseObject(retMsg).getString("data"),WristbandFriend.class);
				
				respense.setResult(rPoints);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(retMsg).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			method.releaseConnection();
		}
		return respense;
	}
}
