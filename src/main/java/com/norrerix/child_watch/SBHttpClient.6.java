package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.ParamResult;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
	private static HttpClient client = null;
	public static String address = "http://childwatch-api.example/";

	/**
	 * 下载语音
	 * @param voiceId
	 * @param savePath
	 */
	public static SResponse getVoiceById(Integer voiceId, String savePath) {
		long startRxBytes = 0L;
		long startTxBytes = 0L;
		beforeHttpOperation(startRxBytes, startTxBytes);
		HttpClient client = getClient();
		GetMethod get = null;
		SResponse respense = new SResponse();
		try {
			get = new GetMethod(address + "voice/getById.do?voiceId=" + voiceId);
			int status = client.executeMethod(get);
			afterHttpOperation(startRxBytes, startTxBytes, " : getVoiceById : \u4e0b\u8f7d\u8bed\u97f3    : ");
			System.out.println("http:getVoice/" + status);
			InputStream in = get.getResponseBodyAsStream();
			if (status == 200) {
				FileOutputStream out = new FileOutputStream(new File(savePath));
				byte[] b = new byte[1024];
				int len;
				while ((len = in.read(b)) != -1) {
					out.write(b, 0, len);
				}
				in.close();
				out.close();
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			get.releaseConnection();
		}
		return respense;
	}

	 public static SResponse getUnreadVoiceIds(int wristbandId) {
			HttpClient client = getClient();
			PostMethod post = null;
			String result;
			SResponse respense = new SResponse();
			try {
				post = new PostMethod(address + "message/getNotReadVoiceMessage.do");
				NameValuePair wristbandIdNV = new NameValuePair("wristbandId", String.valueOf(wristbandId));
				post.setRequestBody(new NameValuePair[] {wristbandIdNV });
				client.executeMethod(post);
				result = post.getResponseBodyAsString();
				Log.v("http client", "http:getUnreadVoiceIds/" + result);
				int code = JSON.parseObject(result).getIntValue("ret");
				if (code == SBProtocol.OK) {
					respense.setCode(SBProtocol.OK);
					String voiceIds = JSON.parseObject(result).getString("data");					
					List<Integer> ids = JSON.parseArray(voiceIds, Integer.class);
					respense.setResult(ids);
				} else {
					respense.setCode(SBProtocol.FAIL);
					respense.setMsg(JSON.parseObject(result).getString("msg"));
					respense = isReLogin(respense.getMsg(), respense);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				post.releaseConnection();
			}
			return respense;
		}
	
	/**
	 * 同步 更新
	 */
	public static SResponse getSyncParam(Integer wristbandId, String paramName) {

		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/getSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String paramValue = JSON.parseObject(result).getString("data");
				respense.setResult(paramValue);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	public static SResponse getBatchSyncParam(Integer wristbandId, String paramName) {

		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/getBatchSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramNames",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				ParamResult[] paramResult = JSON.parseObject(data, ParamResult[].class);
				HashMap<String,String> map = new HashMap<String,String>();
				for(ParamResult p1:paramResult){
					map.put(p1.getKey(), p1.getValue());
				}
				respense.setResult(map);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	public static SResponse getSyncParamBatch(List<Integer> wristbandIds,String paramName){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/getSyncParamBatch.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandIds", StringUtils.getListString(wristbandIds));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:getParam-"+ paramName + "/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				List<ParamResult> params = JSON.parseArray(data, ParamResult.class);
				respense.setResult(params);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 话费查询
	 * @param wristbandId
	 */
	public static SResponse checkSimFee(Integer wristbandId){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "charge/getCharge.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandIds",
					String.valueOf(wristbandId));
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:checkSimFee/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
				String data = JSON.parseObject(result).getString("data");
				List<ParamResult> pr = JSON.parseArray(data, ParamResult.class);
				respense.setResult(pr.get(0).getCharge());
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	/**
	 * 设置 指定手表参数的值
	 */
	public static SResponse setSyncParam(Integer wristbandId,String paramName,String paramValue) {
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/setSyncParam.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("paramName",paramName);
			NameValuePair paramValueNV = new NameValuePair("paramValue",paramValue);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV,paramValueNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:setParam/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}

	/**
	 * 立即定位
	 * @param wristbandId
	 * @param paramName
	 * @param paramValue
	 */
	public static SResponse getPositionImmediately(Integer wristbandId,String paramName,String paramValue){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "param/remote.do");
			NameValuePair wristbandIdNV = new NameValuePair("wristbandId",
					String.valueOf(wristbandId));
			NameValuePair paramNameNV = new NameValuePair("controlType",paramName);
			NameValuePair paramValueNV = new NameValuePair("paramName",paramValue);
			
			post.setRequestBody(new NameValuePair[] {wristbandIdNV, paramNameNV,paramValueNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			System.out.println("http:setParam/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			if (code == SBProtocol.OK) {
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	/**
	 * 创建群组
	 * @param groupName
	 * @param createId
	 * @param groupRemark
	 */
	public static SResponse createGroup(String groupName,int createId,String groupRemark){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "team/create.do");
			NameValuePair createIdNv = new NameValuePair("createId",String.valueOf(createId));
			NameValuePair groupNameNV = new NameValuePair("teamName", groupName);
			NameValuePair groupRemarkNV = new NameValuePair("teamRemark",groupRemark);
			post.setRequestBody(new NameValuePair[] { createIdNv, groupNameNV,groupRemarkNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			Log.v("http client", "create group/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
	
	/**
	 * 编辑群组
	 * @param groupId
	 * @param groupName
	 * @param groupRemark
	 */
	public static SResponse editGroup(int groupId,String groupName,String groupRemark){
		HttpClient client = getClient();
		PostMethod post = null;
		String result;
		SResponse respense = new SResponse();
		try {
			post = new PostMethod(address + "team/edit.do");
			NameValuePair groupIdNv = new NameValuePair("teamId",String.valueOf(groupId));
			NameValuePair groupNameNV = new NameValuePair("teamName", groupName);
			NameValuePair groupRemarkNV = new NameValuePair("teamRemark",groupRemark);
			post.setRequestBody(new NameValuePair[] { groupIdNv, groupNameNV,groupRemarkNV });
			client.executeMethod(post);
			result = post.getResponseBodyAsString();
			Log.v("http client", "edit group/" + result);
			int code = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(code);
			if (code != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			post.releaseConnection();
		}
		return respense;
	}
}
