package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.Geo;
import com.norrerix.child_watch.bean.Message;
import com.norrerix.child_watch.bean.Online;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
	
	public static String address = "http://server.example/";
	
	private static HttpClient client = null;
	
	/**
	 * 获取电子围栏
	 */
	public static SResponse getGeoByWristbandId(Integer wristbandId){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/getByWristbandId.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair wbi = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			getMethod.setRequestBody(new NameValuePair[]{wbi});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			System.out.println("http:getGeo/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				respense.setResult(data);			
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 添加电子围栏
	 */
	public static SResponse addGeo(Geo g){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/add.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair wristbandId = new NameValuePair("wristbandId",String.valueOf(g.getWristbandId()));
			NameValuePair type = new NameValuePair("type","0");
			NameValuePair name = new NameValuePair("name",g.getName());
			NameValuePair inWarn = new NameValuePair("inWarn",String.valueOf(g.getInWarn()));
			NameValuePair outWarn = new NameValuePair("outWarn",String.valueOf(g.getOutWarn()));
			NameValuePair deviant = new NameValuePair("deviant",String.valueOf(g.getDeviant()));
			NameValuePair points = new NameValuePair("points",g.getPoints());
			getMethod.setRequestBody(new NameValuePair[]{wristbandId,type,name,inWarn,outWarn,deviant,points});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			System.out.println("http:addGeo/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 修改电子围栏
	 */
	public static SResponse editGeo(Geo g){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/edit.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair geoId = new NameValuePair("geoId",String.valueOf(g.getGeoId()));
			NameValuePair wristbandId = new NameValuePair("wristbandId",String.valueOf(g.getWristbandId()));
			NameValuePair type = new NameValuePair("type","0");
			NameValuePair name = new NameValuePair("name",g.getName());
			NameValuePair inWarn = new NameValuePair("inWarn",String.valueOf(g.getInWarn()));
			NameValuePair outWarn = new NameValuePair("outWarn",String.valueOf(g.getOutWarn()));
			NameValuePair deviant = new NameValuePair("deviant",String.valueOf(g.getDeviant()));
			NameValuePair points = new NameValuePair("points",g.getPoints());
			getMethod.setRequestBody(new NameValuePair[]{geoId,wristbandId,type,name,inWarn,outWarn,deviant,points});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			System.out.println("http:editGeo/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 删除电子围栏
	 */
	public static SResponse delGeo(Integer geoId) {
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("geo/del.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair geo = new NameValuePair("geoId",String.valueOf(geoId));
			getMethod.setRequestBody(new NameValuePair[]{geo});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}

	/**
	 * 实时定位
	 */
	public static SResponse getrealPosition(List<Integer> wristbandids,Integer mapType){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("position/getById.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair nvp = new NameValuePair("wristbandIds",StringUtils.getListString(wristbandids));
			NameValuePair nvp2 = new NameValuePair("mapType",String.valueOf(mapType));
			getMethod.setRequestBody(new NameValuePair[]{nvp,nvp2});
			client.executeMethod(getMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getrealPosition : 获取实时位置  : ");
			String requestString = getMethod.getResponseBodyAsString();
			Log.v("http","posotion/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				List<Position> posilist = JSON.parseArray(data,Position.class);
				respense.setResult(posilist);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 实时在线状态
	 */
	public static SResponse getrealOnline(List<Integer> wristbandIds){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("online/getByWristbandId.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair nvp = new NameValuePair("wristbandIds",StringUtils.getListString(wristbandIds));
			getMethod.setRequestBody(new NameValuePair[]{nvp});
			client.executeMethod(getMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getrealOnline : 获取实时状态    : ");
			String requestString = getMethod.getResponseBodyAsString();
			Log.v("http","online/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				List<Online> posilist = JSON.parseArray(data,Online.class);
				respense.setResult(posilist);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 实时消息
	 */
	public static SResponse getMessage(){
		long l1 = 0;
		long l2 = 0;
		SBHttpClient.beforeHttpOperation(l1, l2);
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("message/getMessage.do");
		GetMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new GetMethod(url.toString());
			client.executeMethod(getMethod);
			SBHttpClient.afterHttpOperation(l1, l2, " : getMessage : 获取实时消息    : ");
			String requestString = getMethod.getResponseBodyAsString();
			Log.v("http","message/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				Message m = JSON.parseObject(data,Message.class);
				respense.setResult(m);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse getTeamMessageLimitAlert(String mainGuardianIdString){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("team/getLimitTeamMessage.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair wbid = new NameValuePair("wristbandIds",mainGuardianIdString);
			getMethod.setRequestBody(new NameValuePair[]{wbid});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			System.out.println("http:getLimitTeamMessage/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				respense.setResult(data);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	/**
	 * 查询历史
	 */
	public static SResponse getHistory(Integer wristbandId, Integer mapType, String startTime,String endTime){
		HttpClient client = getClient();
		StringBuilder url = new StringBuilder(String.valueOf(address));
		url.append("history/getHistory.do");
		PostMethod getMethod = null;
		SResponse respense = new SResponse();
		try {
			getMethod = new PostMethod(url.toString());
			NameValuePair wbid = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			NameValuePair mt = new NameValuePair("mapType",String.valueOf(mapType));
			NameValuePair st = new NameValuePair("startTime",startTime);
			NameValuePair et = new NameValuePair("endTime",endTime);
			getMethod.setRequestBody(new NameValuePair[]{wbid,mt,st,et});
			client.executeMethod(getMethod);
			String requestString = getMethod.getResponseBodyAsString();
			System.out.println("http:history/"+requestString);
			int ret = JSON.parseObject(requestString).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(requestString).getString("data");
				List<Position> voices = JSON.parseArray(data, Position.class);
				respense.setResult(voices);
			}else{
				respense.setCode(SBProtocol.FAIL);
				String msg = JSON.parseObject(requestString).getString("msg");
				respense.setMsg(msg);
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			getMethod.releaseConnection();
		}
		return respense;
	}
	
	
}
