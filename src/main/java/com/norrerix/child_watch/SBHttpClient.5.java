package com.norrerix.child_watch;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.bean.VoiceQuery;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class SBHttpClient {

	private static HttpClient client = null;

	public static String address = "http://watchserver.example/";
	
	/**
	 * @Title: getLocationdescription
	 * @Description: 根据 经纬度 调用api,得到当前位置描述
	 * @param lon
	 * @param lat
	 * @return SResponse
	 */
	public static SResponse getLocationdescription(double lon, double lat) {

		HttpClient client = getClient();
		GetMethod httpGet = null;
		SResponse sr = new SResponse();
		try {
			httpGet = new GetMethod(address+"map/getLocation.do?longitude=" + lon + "&latitude=" + lat);
			client.executeMethod(httpGet);
			String string = httpGet.getResponseBodyAsString();
			System.out.println("http:locationDescription/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				String message = JSON.parseObject(string).getString("data");
				sr.setResult(message);
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpGet.releaseConnection();
		}
		return sr;
	}

	/**
	 * @Title: getAddress
	 * @Description: 获取手表当前的位置(通过手表的经纬度调用google地图接口获取相关位置)
	 * @param lng
	 * @param lat
	 * @param language
	 * @return String
	 */
	public static String getAddress(double lng, double lat, String language) {
		HttpClient client = getClient();
		GetMethod httpGet = null;
		String address = "";
		try {
			String URL = "http://maps.googleapis.com/maps/api/geocode/json?latlng=" + lat + "," + lng + "&language=" + language;
			httpGet = new GetMethod(URL);
			client.executeMethod(httpGet);
			String json = httpGet.getResponseBodyAsString();
			System.out.println(json);
			JSONObject jb = JSON.parseObject(json);
			if ("OK".equalsIgnoreCase(jb.getString("status"))) {
				JSONArray array = jb.getJSONArray("results");
				if (array != null && array.size() > 0) {
					JSONObject object = (JSONObject) array.get(0);
					address = object.getString("formatted_address");
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpGet.releaseConnection();
		}
		return address;
	}

	/**
	 * @Title: getVoiceHistory
	 * @Description: 查看手表的历史语音记录
	 * @param wristbandId
	 * @param startTime
	 * @param endTime
	 * @return SResponse
	 */
	public static SResponse getVoiceHistory(Integer wristbandId, String startTime, String endTime) {
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		HttpClient client = getClient();
		PostMethod httpPost = null;
		SResponse sr = new SResponse();
		try {
			httpPost = new PostMethod(address+"voice/getVoiceHistory.do");
			NameValuePair pair = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair startTimePair = new NameValuePair("startTime", startTime);
			NameValuePair endTimePair = new NameValuePair("endTime", endTime);
			httpPost.setRequestBody(new NameValuePair[] { pair, startTimePair, endTimePair });
			client.executeMethod(httpPost);
			afterHttpOperation(bytesIn, bytesOut, " : getVoiceHistory : 查询手表历史语音    : ");
			String string = httpPost.getResponseBodyAsString();
			System.out.println("http:voiceHistory/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				List<VoiceQuery> list = JSON.parseArray(JSON.parseObject(string).getString("data"), VoiceQuery.class);
				sr.setResult(list);
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpPost.releaseConnection();
		}
		return sr;

	}

	/**
	 * @Title: sendVoice_HttpClient
	 * @Description: 手表语音发送 (使用httpclient的方式发送)
	 * @param wristbandId 手表id
	 * @param lenth 语音的长度
	 * @param filePath 语音的位置
	 * @return SResponse
	 */
	public static SResponse sendVoice_HttpClient(Integer wristbandId, Integer lenth, String filePath) {
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		HttpClient client = getClient();
		PostMethod httpPost = null;
		SResponse sr = new SResponse();
		try {
			httpPost = new PostMethod(address+"voice/send.do");
			File file = new File(filePath);
			Part[] parts = { new FilePart(file.getName(), file), new StringPart("receiveId", String.valueOf(wristbandId)), new StringPart("voiceLength", String.valueOf(lenth)) };
			httpPost.setRequestEntity(new MultipartRequestEntity(parts, httpPost.getParams()));
			client.executeMethod(httpPost);
			System.out.println("fileName : " + file.getName());
			System.out.println("aa : " + httpPost.getResponseHeader("Content-Type"));
			System.out.println("bb : ");
			for (Header h : httpPost.getRequestHeaders()) {
				System.out.println(h.getName() + " --> " + h.getValue());
			}
			System.out.println("request 1 : " + httpPost.getRequestEntity().getContentType());
			MultipartRequestEntity o1 = (MultipartRequestEntity) httpPost.getRequestEntity();
			System.out.println("request 2 : " + o1.toString());
			afterHttpOperation(bytesIn, bytesOut, " : sendVoice : 上传语音   : ");
			String string = httpPost.getResponseBodyAsString();
			System.out.println("http:sendMsg/" + string);
			int ret = JSON.parseObject(string).getIntValue("ret");
			if (ret == SBProtocol.OK) {
				sr.setCode(SBProtocol.OK);
				String sendTime = JSON.parseObject(string).getJSONObject("data").getString("sendTime");
				String voiceId = JSON.parseObject(string).getJSONObject("data").getString("voiceId");
				sr.setResult(voiceId + "," + sendTime);
				return sr;
			} else {
				sr.setCode(SBProtocol.FAIL);
				sr.setMsg(JSON.parseObject(string).getString("msg"));
				sr = isReLogin(sr.getMsg(), sr);
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		} finally {
			httpPost.releaseConnection();
		}
		return sr;

	}

	public static SResponse sendVoice_New(Integer wristbandId, Integer lenth, String filePath) {
		System.out.println("new upload voice");
		long bytesIn = 0;
		long bytesOut = 0;
		beforeHttpOperation(bytesIn, bytesOut);
		SResponse sr = new SResponse();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(address+"voice/send.do").openConnection();
			connection.setDoOutput(true); // 允许输出
			connection.setDoInput(true);
			connection.setRequestMethod("POST"); // Post方式
			connection.setUseCaches(false); // 不使用Cache
			connection.setRequestProperty("Cookie", getClient().getState().getCookies()[0].toString());

			connection.connect();
			DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
			File voiceFile = new File(filePath);
			String tempStr = "receiveId=" + URLEncoder.encode(wristbandId + "", "UTF-8") + "&" + "voiceLength=" + URLEncoder.encode(lenth + "", "UTF-8") + "&" + voiceFile.getName() + "=";
			dos.writeBytes(tempStr);
			InputStream is = new FileInputStream(voiceFile);
			byte[] buffer = new byte[1024];
			int len = 0;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
			}
			is.close();
			dos.flush();
			int res = connection.getResponseCode();
			InputStream in = connection.getInputStream();
			StringBuilder sb = new StringBuilder();
			if (res == 200) {
				int ch;
				while ((ch = in.read()) != -1) {
					sb.append((char) ch);
				}
			}
			dos.close();
			connection.disconnect();
			System.out.println("in : " + in.toString());
			System.out.println("sb : " + sb.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return sr;
	}

	/**
	 * @Title: sendVoice
	 * @Description: 发送语音
	 * @param wristbandId
	 * @param lenth
	 * @param voicePath
	 * @param type
	 * @param context
	 * @return SResponse
	 */
	public static SResponse sendVoice(Integer wristbandId, Integer lenth, String voicePath, int type, Context context) {
		Log.i("child_watch", "发送语音，HTTPURLconnection  type:" + type);
		File file = new File(voicePath);
		SResponse sr = new SResponse();
		if (!file.exists()) {
			sr.setCode(SBProtocol.FAIL);
			sr.setMsg(context.getResources().getString(R.string.tip_recordFail));
			return sr;
		} else {
			long file_size = 0;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				file_size = fis.available();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("voiceFlie size : "+file_size);
			HttpURLConnection hc = null;
			InputStream is = null;
			ByteArrayOutputStream bos = null;
			StringBuilder sb = null;
			List<String[]> strParams = new ArrayList<String[]>();
			strParams.add(new String[] { "receiveId", wristbandId + "" });
			strParams.add(new String[] { "voiceLength", lenth + "" });
			strParams.add(new String[] { "type", type + "" });

			List<String[]> fileParams = new ArrayList<String[]>();
			fileParams.add(new String[] { "file", "test", "amr", file.getAbsolutePath() });

			try {
				URL url = new URL(address+"voice/send.do");
				hc = (HttpURLConnection) url.openConnection();
				// 必要的请求header
				hc.setRequestProperty("Cookie", getClient().getState().getCookies()[0].toString());
				hc.setRequestProperty("Content-Type", "multipart/form-data; boundary=------WebKitFormBoundaryUey8ljRiiZqhZHBu");
				hc.setRequestProperty("Charsert", "UTF-8");
				hc.setDoOutput(true); // 允许输出
				hc.setDoInput(true); // 允许输入
				hc.setUseCaches(false); // 不使用Cache
				hc.setRequestMethod("POST");

				OutputStream dout = hc.getOutputStream();

				String BOUNDARY = "------WebKitFormBoundaryUey8ljRiiZqhZHBu";
				StringBuffer resSB = new StringBuffer("\r\n");
				String endLine = "\r\n--" + BOUNDARY + "--\r\n";

				// 首先对一般的字符串数据进行编码
				if (strParams != null) {
					for (String[] p : strParams) {
						String key = p[0];
						String value = p[1];
						resSB.append("Content-Disposition: form-data; name=\"").append(key).append("\"\r\n").append("\r\n").append(value).append("\r\n").append("--").append(BOUNDARY).append("\r\n");
					}
				}
				String message = resSB.toString();
				dout.write(("--" + BOUNDARY + message).getBytes("utf-8"));

				// 编码file数据
				resSB = new StringBuffer();
				if (fileParams != null) {
					int index = 0, size = fileParams.size();
					for (index = 0; index < size; index++) {
						String[] p = fileParams.get(index);
						String key = p[0];
						String fileName = p[1];
						String contentType = p[2];
						String filePath = p[3];
						resSB.append("Content-Disposition: form-data; name=\"").append(key).append("\"; filename=\"").append(fileName).append("\"\r\n").append("Content-Type: ").append(contentType).append("\r\n\r\n");
						dout.write(resSB.toString().getBytes("utf-8"));
						File item = new File(filePath);
						DataInputStream fr = new DataInputStream(new FileInputStream(item));
						byte[] bufferOut = new byte[5 * 1024];
						int bytes = 0;
						while ((bytes = fr.read(bufferOut)) != -1) {
							dout.write(bufferOut, 0, bytes);
						}
						if (index < size - 1) {
							dout.write(endLine.getBytes("utf-8"));
						}
						fr.close();
					}
				}
				dout.write(endLine.getBytes("utf-8"));
				dout.close();
				is = hc.getInputStream();
				bos = new ByteArrayOutputStream();
				int ch;
				while ((ch = is.read()) != -1) {
					bos.write(ch);
				}
				String response = new String(bos.toByteArray());
				System.out.println("http:uploadVoiceByHUC" + response);
				int ret = JSON.parseObject(response).getIntValue("ret");
				if (ret == SBProtocol.OK) {
					sr.setCode(SBProtocol.OK);
					String sendTime = JSON.parseObject(response).getJSONObject("data").getString("sendTime");
					String voiceId = JSON.parseObject(response).getJSONObject("data").getString("voiceId");
					sr.setResult(voiceId + "," + sendTime);
				} else {
					sb = new StringBuilder();
					sb.append(response);
					sr.setCode(SBProtocol.FAIL);
					sr.setMsg(JSON.parseObject(response).getString("msg"));
					sr = isReLogin(sr.getMsg(), sr);
				}
			} catch (Exception e) {
				e.printStackTrace();
				if(sb==null)sb=new StringBuilder();
				StackTraceElement[] stackArray = e.getStackTrace();
				for (int i = 0; i < stackArray.length; i++) {
					StackTraceElement element = stackArray[i];
					sb.append(element.toString() + "\n");
				}
			} finally {
				if (sb != null) {
					SBApplication.isWifi(context);
				}
				try {
					if(bos!=null)bos.close();
					if(is!=null)is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return sr;
	}
}
