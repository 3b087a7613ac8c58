package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.ContactsBean;
import com.norrerix.child_watch.bean.Position;
import com.norrerix.child_watch.bean.SResponse;
import java.io.InputStream;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

public class SBHttpClient {
	
	private static HttpClient client = null;
    public static String address = "http://server.example/";
	
	/*
	 * 获取软件更新版本信息
	 */
	public static int getVersion(){
		int size = 0;
		Log.i("GPSUser", "获取更新信息");
		GetMethod getMethod = null;
		try {
			getMethod = new GetMethod(address + "version/android/" + "child_watch.xml");
			SBHttpClient.getClient().executeMethod(getMethod);
			InputStream inputStream = getMethod.getResponseBodyAsStream();
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(inputStream);
			Element root = doc.getRootElement();
			Element v = root.getChild("v");
			size = Integer.parseInt(v.getValue());
			System.out.println("代码：" + size);
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			getMethod.releaseConnection();
		}
		return size;
	}
	
	/*
	 * 获取更新内容
	 */
	public static String getUpdateContent(String code){
		Log.i("GPSUser", "获取更新内容");
		GetMethod getMethod = null;
		StringBuffer sb = new StringBuffer();
		try {
			getMethod = new GetMethod(address + "version/android/" + "child_watch_update_explain.xml");
			SBHttpClient.getClient().executeMethod(getMethod);
			InputStream inputStream = getMethod.getResponseBodyAsStream();
			SAXBuilder builder = new SAXBuilder(false);
			Document doc = builder.build(inputStream);
			Element root = doc.getRootElement();
			List<Element> lang = root.getChildren();
			for(Element e : lang){
				if(e.getAttributeValue("value").equals(code)){
					List<Element> content = e.getChildren();
					for(Element element : content){
						sb.append(element.getText());
						sb.append("\n");
					}
				}
			}
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			getMethod.releaseConnection();
		}
		return sb.toString();
	}
	
	/*
	 * 批量更新联系人
	 */
	public static SResponse uploadContact(String value){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "contants/addBatch.do");
			NameValuePair nameValuePair = new NameValuePair("contants", value);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/*
	 * 根据时间获取点
	 */
	public static SResponse getPosByTime(int wristbandId, String date, int mapType){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "history/getByWristIdAndTime.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", ""+wristbandId);
			NameValuePair nameValuePair01 = new NameValuePair("pointTime", date);
			NameValuePair nameValuePair02 = new NameValuePair("mapType", String.valueOf(mapType));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			System.out.println("http:getByWristIdAndTime/" + result);
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	

	/*
	 * 设置电子栅栏开关
	 */
	public static SResponse setTeamSwitch(int teamId, int wristBandId, boolean routeSwitch){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "teamBound/setTeamSwitch.do");
			NameValuePair nameValuePair = new NameValuePair("teamId", ""+teamId);
			NameValuePair nameValuePair01 = new NameValuePair("wristbandId", ""+wristBandId);
			NameValuePair nameValuePair02 = new NameValuePair("routeSwitch", ""+routeSwitch);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	

	/*
	 * 设置最大路线数
	 */
	public static SResponse setVoiceLimit(int teamId, int wristBandId, int  maxRouteCnt){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "teamBound/setMagCount.do");
			NameValuePair nameValuePair = new NameValuePair("teamId", ""+teamId);
			NameValuePair nameValuePair01 = new NameValuePair("wristbandId", ""+wristBandId);
			NameValuePair nameValuePair02 = new NameValuePair("maxRouteCnt", ""+maxRouteCnt);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair, nameValuePair01, nameValuePair02});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			SBHttpClient.printMessage(result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				Position p = JSON.parseObject(data, Position.class);
				respense.setResult(p);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 获取支持的语言
	 */
	public static SResponse getSupportLang(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchLanguage/getSupportLanguage.do");
			NameValuePair wristbandIdsPair = new NameValuePair("wristbandId", ""+wristbandId);
            postMethod.setRequestBody(new NameValuePair[] {wristbandIdsPair});  
            client.executeMethod(postMethod);  
            String result = postMethod.getResponseBodyAsString();
            Log.v("http", "getSupportLang/"+result);
            int code = JSON.parseObject(result).getIntValue("ret");
            
            if (code == SBProtocol.OK.intValue()) {
                respense.setCode(SBProtocol.OK);
                String tmp = JSON.parseObject(result).getString("data");
                respense.setResult(tmp);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(result).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 重置设置信息
	 */
	public static SResponse resetSettings(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "param/reset.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", ""+wristbandId);
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			System.out.println("http:reset.do/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if(code == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	/*
	 * 获取联系人
	 */
	public static SResponse contactsGet(int wristbandId){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchContacts/getByWristbandId.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts get:/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if(code == SBProtocol.OK.intValue()){
				String data = JSON.parseObject(result).getString("data");
				respense.setResult(data);

			}else{
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = SBHttpClient.isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
	
	/*
	 * 添加联系人
	 */
	public static SResponse contactsAdd(ContactsBean contact){
		HttpClient client = SBHttpClient.getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			postMethod = new PostMethod(address + "watchContacts/add.do");
			NameValuePair nameValuePair = new NameValuePair("wristbandId", String.valueOf(contact.getWristbandId()));
			NameValuePair nameValuePair01 = new NameValuePair("phone", String.valueOf(contact.getPhone()));
			NameValuePair nameValuePair02 = new NameValuePair("shortphone", String.valueOf(contact.getShortphone()));
			NameValuePair nameValuePair03 = new NameValuePair("nick", String.valueOf(contact.getNick()));
			postMethod.setRequestBody(new NameValuePair[] {nameValuePair,nameValuePair01,nameValuePair02,nameValuePair03});
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts add:/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if(respense.getCode() != SBProtocol.OK){
				respense.setCode(SBProtocol.FAIL);				
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = SBHttpClient.isReLogin(respense.getMsg(), respense);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
			postMethod.releaseConnection();
		}
		return respense;
	}
}
