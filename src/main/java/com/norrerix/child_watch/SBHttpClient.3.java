package com.norrerix.child_watch;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.Bound;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
	private static HttpClient client = null;
	public static String address = "http://watch-server.example/"; 
	public static SResponse editGuardian(Guardian guardian){  
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"guardian/edit.do");
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", guardian.getGuardianId()+"");
			NameValuePair phoneNVP = new NameValuePair("phone", guardian.getPhone());
			NameValuePair passwordNVP = new NameValuePair("password", guardian.getPassword());
			NameValuePair nameNVP = new NameValuePair("name", guardian.getName());
			NameValuePair emailNVP = new NameValuePair("email", guardian.getEmail());
			NameValuePair addressNVP = new NameValuePair("address", guardian.getAddress());
			postMethod.setRequestBody(new NameValuePair[]{guardianIdNVP,phoneNVP,passwordNVP,nameNVP,emailNVP,addressNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:editGuardian/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//修改成功
				respense.setCode(SBProtocol.OK);
			}else{//修改失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	/**
	 * 根据手表ID查询绑定表信息
	 * @param wristbandId
	 * @return
	 */
	public static SResponse getByWristbandId(Integer wristbandId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/getByWristbandId.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:boundInfo:"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 根据监护人ID查询绑定表信息
	 * @param guardianId
	 * @return
	 */
	public static SResponse getByGuardianIds(Integer guardianId){
		long startRxBytes = 0;
		long startTxBytex =0;
		beforeHttpOperation(startRxBytes, startTxBytex);
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/getByGuardianId.do");
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{guardianIdNVP});
			client.executeMethod(postMethod);  
			afterHttpOperation(startRxBytes, startTxBytex," : getByGuardianId : 根据监护人Id获取绑定关系    : ");
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:getBoundByGuardianId/"+resultString+"   == "+guardianId);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 根据监护人ID查询绑定表的手表ID
	 * @return
	 */
	public static SResponse getByGuardianIdAndOther(){
		long startRxBytes = 0;
		long startTxBytex =0;
		beforeHttpOperation(startRxBytes, startTxBytex);
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/getBoundWristbandByGuardianId.do");
			client.executeMethod(postMethod); 
			afterHttpOperation(startRxBytes, startTxBytex," : getByGuardianId : 根据监护人Id获取绑定关系及其他数据    : ");
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:getBoundByGuardianId/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
				List<Bound> boundList = JSON.parseArray(JSON.parseObject(resultString).getString("data"), Bound.class);
				respense.setResult(boundList);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	
	/**
	 * 添加手表
	 * @param machineNO
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse addMain(String machineNO,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/addMain.do");
			NameValuePair machineNONVP = new NameValuePair("machineNO", machineNO);
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{machineNONVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:addMain/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 添加附属账号
	 * @param machineId
	 * @param phone
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse addAssistant(Integer machineId,String phone,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/addAssistant.do");
			NameValuePair machineIdNVP = new NameValuePair("wristbandId", String.valueOf(machineId));
			NameValuePair phoneNVP = new NameValuePair("phone", phone);
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{machineIdNVP,phoneNVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 解绑
	 * @param wristbandId
	 * @param guardianId
	 * @return
	 */
	public static SResponse removeBound(Integer wristbandId,Integer guardianId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/remove.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP,guardianIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:unbound/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 修改昵称
	 * @param wristId
	 * @param wristbandRemark
	 * @param guardianRemark
	 * @return
	 */
	public static SResponse modifyBound(Integer wristId,String wristbandRemark,String guardianRemark){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/modify.do");
			NameValuePair wristIdNVP = new NameValuePair("wristbandId", String.valueOf(wristId));
			NameValuePair wristbandRemarkNVP = new NameValuePair("wristbandRemark", wristbandRemark);
			NameValuePair guardianRemarkNVP = new NameValuePair("guardianRemark", guardianRemark);
			postMethod.setRequestBody(new NameValuePair[]{wristIdNVP,wristbandRemarkNVP,guardianRemarkNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			System.out.println("http:modifyBound/"+resultString);
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	/**
	 * 转盟
	 * @param wristbandId
	 * @param guardianId
	 * @return
	 */
	public static SResponse tranMain(Integer wristbandId,Integer guardianId){
		HttpClient client = getClient();
		SResponse respense=new SResponse();
		PostMethod postMethod = null;
		try {
			postMethod = new PostMethod(address+"bound/modify.do");
			NameValuePair wristbandIdNVP = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair guardianIdNVP = new NameValuePair("guardianId", String.valueOf(guardianId));
			postMethod.setRequestBody(new NameValuePair[]{wristbandIdNVP,guardianIdNVP});
			client.executeMethod(postMethod);  
			String resultString = postMethod.getResponseBodyAsString();  
			int ret=JSON.parseObject(resultString).getIntValue("ret");
			if(ret==SBProtocol.OK){//成功
				respense.setCode(SBProtocol.OK);
			}else{//失败
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(resultString).getString("msg"));
				respense=isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();  
		}finally{  
			postMethod.releaseConnection();  
		}  
		return respense;  
	}
	
	
	
	
	
	
}
