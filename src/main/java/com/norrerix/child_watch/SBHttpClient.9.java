package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.Point;
import com.norrerix.child_watch.bean.ResponseData;
import com.norrerix.child_watch.bean.SResponse;
import com.norrerix.child_watch.util.StringUtils;
import java.util.List;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {
	public static String address = "http://watch-server.example/";
    private static HttpClient client = null;

    /**
     * 检查功能使用权限
     * @param functionCode 功能码
     */
    public static SResponse checkFunctionSupport(int wristbandId, int functionCode) {
        HttpClient client = getClient();
        SResponse respense = new SResponse();
        PostMethod method = null;
        try {
        	method = new PostMethod(address + "wristbandFunction/checkFunctionSupport.do");
            NameValuePair receiverAccountPair = new NameValuePair("wristbandId",String.valueOf(wristbandId));
            NameValuePair categoryPair = new NameValuePair("functionCode",String.valueOf(functionCode));
            method.setRequestBody(new NameValuePair[] {receiverAccountPair,categoryPair});

            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            Log.v("http client","check function support-"+functionCode+"/"+inString);
            
            int code = JSON.parseObject(inString).getIntValue("ret");
            respense.setCode(code);
            if (code == SBProtocol.OK)
            {
                Boolean result = JSON.parseObject(inString).getBoolean("data");
                respense.setResult(result);
            }else
            {

                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse calibrate(List<Point> points, Integer mapType) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        String[] params = StringUtils.getPointString(points);
        try {
        	method = new PostMethod(address+"calibrate/calibrate.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", params[0]);
            NameValuePair paramValue = new NameValuePair("y", params[1]);
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                respense.setResult(respens);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    //获取原始坐标
    public static SResponse getOriginal(Point points, Integer mapType) {
        System.out.println("http : getOriginal : 1");
        PostMethod method = null;
        SResponse respense = new SResponse();
        HttpClient client = getClient();
        System.out.println("original : " + client);
        System.out.println("client : " + client.getState().getCookies());        
        try {
        	System.out.println("http : getOriginal : 2");
        	method = new PostMethod(address + "calibrate/original.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", points.getX() + "");
            NameValuePair paramValue = new NameValuePair("y", points.getY() + "");
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            System.out.println("http : getOriginal : 3");
            System.out.println("http:originalPoint/" + inString);
            System.out.println("http : getOriginal : 4");
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                Point point = respens.get(0);
                System.out.println("rPoint : " + String.valueOf(point));
                respense.setResult(point);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
        	System.out.println("get original error : " + e);
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    //获取校准后的坐标
    public static SResponse getCalibrate(Point points, Integer mapType) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "calibrate/calibrate.do");
            NameValuePair mapTypePairValue = new NameValuePair("mapType", String.valueOf(mapType));
            NameValuePair paramNameValue = new NameValuePair("x", points.getX() + "");
            NameValuePair paramValue = new NameValuePair("y", points.getY() + "");
            method.setRequestBody(new NameValuePair[] {mapTypePairValue,paramNameValue, paramValue});
            client.executeMethod(method);
            String inString = method.getResponseBodyAsString();
            System.out.println("http:originalPoint/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                List<Point> respens = JSON.parseArray(JSON.parseObject(inString).getString("data"), Point.class);
                Point point = respens.get(0);
                System.out.println("rPoint : " + String.valueOf(point));
                respense.setResult(point);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse pushBound_getui(String clientId){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/bound.do");
            NameValuePair userIdNameValue = new NameValuePair("clientId", clientId);
            NameValuePair languageNameValue = new NameValuePair("language", "cn");
            if(SBApplication.lang.equals("en")){
                languageNameValue = new NameValuePair("language", "en");
            }
            Log.i("push language ", languageNameValue.toString());
        	method.setRequestBody(new NameValuePair[] {userIdNameValue, languageNameValue});
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushBound_getui : 提交推送ClientID    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushBound/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse pushCheck(String userId){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/linkCheck.do");
            NameValuePair userIdNameValue = new NameValuePair("userId", userId);
            method.setRequestBody(new NameValuePair[] {userIdNameValue});
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushCheck : 推送链路检测    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushCheck/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse push_isOnline(){
    	long rxBytes = 0;
    	long txBytes = 0;
    	beforeHttpOperation(rxBytes, txBytes);
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/isOnline.do");
            client.executeMethod(method);
            afterHttpOperation(rxBytes, txBytes, " : pushIsOnline : 推送链路检测    : ");
            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushIsOnline/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
                Boolean result = JSON.parseObject(inString).getBoolean("data");
                respense.setResult(result);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }

    public static SResponse pushBound(String userId, String channelId) {
        HttpClient client = getClient();
        PostMethod method = null;
        SResponse respense = new SResponse();
        try {
        	method = new PostMethod(address + "push/bound.do");
            NameValuePair userIdNameValue = new NameValuePair("userId", userId);
            NameValuePair channelIdNameValue = new NameValuePair("channelId", channelId);
            method.setRequestBody(new NameValuePair[] {userIdNameValue, channelIdNameValue});
            client.executeMethod(method);

            String inString = method.getResponseBodyAsString();
            System.out.println("http:pushBound/" + inString);
            int ret = JSON.parseObject(inString).getIntValue("ret");
            if (ret == SBProtocol.OK) {
                respense.setCode(SBProtocol.OK);
            } else {
                respense.setCode(SBProtocol.FAIL);
                respense.setMsg(JSON.parseObject(inString).getString("msg"));
                respense = isReLogin(respense.getMsg(), respense);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            method.releaseConnection();
        }
        return respense;
    }
    
    public static SResponse setSimNO(int wristbandId,String phone,String serNO) {
    	HttpClient client = getClient();
    	PostMethod method = null;
    	SResponse respense = new SResponse();
    	try {
    		
    		method = new PostMethod(address + "simNO/setSimNO.do");
    		NameValuePair wristbandIdNameValue = new NameValuePair("wristbandId", wristbandId+"");
    		NameValuePair phoneNameValue = new NameValuePair("phone", phone);
    		NameValuePair serNONameValue = new NameValuePair("serNO", serNO);
    		method.setRequestBody(new NameValuePair[] {wristbandIdNameValue, phoneNameValue, serNONameValue});
    		client.executeMethod(method);
    		
    		String inString = method.getResponseBodyAsString();
    		System.out.println("http:setSimNO/" + inString);
    		int ret = JSON.parseObject(inString).getIntValue("ret");
    		if (ret == SBProtocol.OK) {
    			respense.setCode(SBProtocol.OK);
    			ResponseData respens = JSON.parseObject(JSON.parseObject(inString).getString("data"), ResponseData.class);
    			respense.setResult(respens);
    		} else {
    			respense.setCode(SBProtocol.FAIL);
    			respense.setMsg(JSON.parseObject(inString).getString("msg"));
    			respense = isReLogin(respense.getMsg(), respense);
    		}
    		
    	} catch (Exception e) {
    		e.printStackTrace();
    	}finally {
    		method.releaseConnection();
    	}
    	return respense;
    }

}
