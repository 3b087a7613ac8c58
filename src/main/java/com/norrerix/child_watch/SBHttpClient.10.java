package com.norrerix.child_watch;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.Charge;
import com.norrerix.child_watch.bean.Pay;
import com.norrerix.child_watch.bean.PayInfo;
import com.norrerix.child_watch.bean.SResponse;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
		
	private static HttpClient client = null;
	public static String address = "http://watch.example/";// 网络访问地址

	/**
	 * 校验是否设置了sim卡
	 */
	public static SResponse checkSetSimNO(){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/check.do");
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:checkSetSimNO/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				Boolean result = JSON.parseObject(resultStr,Boolean.class);
				respense.setResult(result);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	/**
	 * 确认设置sim卡
	 */
	public static SResponse affirmSetSimNO(String serNO){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/verify.do");
			
			NameValuePair serNONameVP = new NameValuePair("serNO",serNO);
			method.setRequestBody(new NameValuePair[] { serNONameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:affirmSetSimNO/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	/**
	 * 专用sim卡手表命令
	 */
	public static SResponse dedicatedSimCommand(int wristbandId,int command){
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "simNO/sendSms.do");
			
			NameValuePair wristbandIdNameVP = new NameValuePair("wristbandId",String.valueOf(wristbandId));
			NameValuePair commandNameVP = new NameValuePair("command",String.valueOf(command));
			method.setRequestBody(new NameValuePair[] { wristbandIdNameVP,commandNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:dedicatedSimCommand/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	

	/**
	 * 意见反馈
	 * @param contact
	 * @param content
	 */
	public static SResponse sendFeedback(String contact, String content) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "feedback/add.do");
			
			NameValuePair submitWayNameVP = new NameValuePair("submitWay","2");
			NameValuePair contentNameVP = new NameValuePair("describe",content);
			NameValuePair contactNameVP = new NameValuePair("phone",contact);
			method.setRequestBody(new NameValuePair[] { submitWayNameVP,contentNameVP,contactNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:addFeedback/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	/**
	 * 获取推送开关
	 */
	public static SResponse getPushStatus() {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "push/getAutoPush.do");
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getAutoPush/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				respense.setResult(JSON.parseObject(r).getBooleanValue("data"));
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	/**
	 * 设置推送开关
	 * @param pushStatus
	 */
	public static SResponse setPushStatus(boolean pushStatus) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		SResponse respense = new SResponse();
		
		try{
			method = new PostMethod(address + "push/setPushMode.do");
			
			NameValuePair pushStatusNameVP = new NameValuePair("pushMode",String.valueOf(pushStatus));
			method.setRequestBody(new NameValuePair[] { pushStatusNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:setPushMode/" + r);
			
			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
		
		return respense;
	}
	
	
	/**
	 * 发送log文件
	 * @param logContent
	 * @param cont
	 */
	public static void sendLog(String logContent, Context cont) {
		
		HttpClient client = SBHttpClient.getClient();
		
		PostMethod method = null;
		
		System.out.println("before send log");
		
		try{
			method = new PostMethod(address + "clientLog/add.do");
			
			NameValuePair clientTypeNameVP = new NameValuePair("clientType","2");
			NameValuePair logContentNameVP = new NameValuePair("logContent",logContent);
			
			method.setRequestBody(new NameValuePair[] { clientTypeNameVP, logContentNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:sendLog/" + r);
			
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}
	}

	/**
	 * 获取交费信息
	 */
	public static SResponse getCharge(){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "charge/getCharge.do");

			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getCharge/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				List<Charge> charge = JSON.parseArray(resultStr,Charge.class);
				respense.setResult(charge);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

	/**
	 * 获取充值信息
	 */
	public static SResponse getOrderInfo(Integer wristbandId){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "recharge/getRechargeInfo.do");

			NameValuePair tempNameVP = new NameValuePair("wristbandId",""+wristbandId);
			method.setRequestBody(new NameValuePair[] { tempNameVP });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:getOrderInfo/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				PayInfo payInfo = JSON.parseObject(resultStr,PayInfo.class);
				respense.setResult(payInfo);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

	/**
	 * 生成预付单
	 */
	public static SResponse createOrder(){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "recharge/createOrder.do");

			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:createOrder/" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
				String resultStr = JSON.parseObject(r).getString("data");
				Pay pay = JSON.parseObject(resultStr,Pay.class);
				respense.setResult(pay);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}
	
	
	/**
	 * 修改监护人短号与手表短号
	 */
	public static SResponse edit_short_phone(Integer wristbandId,Integer guardianId,String shortPhone,String watchShortPhone){
		HttpClient client = SBHttpClient.getClient();

		PostMethod method = null;
		SResponse respense = new SResponse();

		try{
			method = new PostMethod(address + "bound/edit_short_phone.do");

			NameValuePair tempNameVP1 = new NameValuePair("wristbandId",""+wristbandId);
			NameValuePair tempNameVP2 = new NameValuePair("guardianId",""+guardianId);
			NameValuePair tempNameVP3 = new NameValuePair("shortPhone",shortPhone);
			NameValuePair tempNameVP4 = new NameValuePair("watchShortPhone",watchShortPhone);
			method.setRequestBody(new NameValuePair[] { tempNameVP1,tempNameVP2,tempNameVP3 ,tempNameVP4 });
			
			client.executeMethod(method);
			String r = method.getResponseBodyAsString();
			System.out.println("http:bound/edit_short_phone" + r);

			int ret = JSON.parseObject(r).getIntValue("ret");

			if(ret == SBProtocol.OK.intValue()){
				respense.setCode(SBProtocol.OK);
			}else{
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(r).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		}catch(Exception e){
			e.printStackTrace();
		} finally{
			method.releaseConnection();
		}

		return respense;
	}

}
