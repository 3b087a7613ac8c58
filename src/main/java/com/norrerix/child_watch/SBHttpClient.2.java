package com.norrerix.child_watch;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.Guardian;
import com.norrerix.child_watch.bean.SResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

public class SBHttpClient {

	private static HttpClient client = null;
	
	public static String address = "http://server.example/";
	private static final String ICON_PATH = Environment.getExternalStorageDirectory() + "/tbit_watch/icon/";
	
	//手表.............................................................................................
	
	//设置手表头像
	public static SResponse setWatchIcon(final String watchID){
		long before=0;
		long after=0;
		beforeHttpOperation(before, after);
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"wristband/setAvatar.do");
			Part[] parts = null;
			File file = new File(ICON_PATH + "temp.jpg");
			parts = new Part[] { new FilePart(file.getName(), file),
					new StringPart("wristbandId", watchID)};
			h.setRequestEntity(new MultipartRequestEntity(parts, h.getParams()));
			client.executeMethod(h);	
			afterHttpOperation(before, after,  " : setWatchIcon : 上传手表头像   : ");	
			String rp = h.getResponseBodyAsString();
			System.out.println("http:setGuardianIcon/"+rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			respense = isReLogin(respense.getMsg(), respense);
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//WiFi定位功能.....................................................................................
	
	public static SResponse collect(String cellid,String lon,String lat,String deviant,String wifis){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"wifi/upload.do");
			NameValuePair par1 = new NameValuePair("cellId", cellid);
			NameValuePair par2 = new NameValuePair("lon", lon);
			NameValuePair par3 = new NameValuePair("lat", lat);
			NameValuePair par4 = new NameValuePair("deviant", deviant);
			NameValuePair par5 = new NameValuePair("wifis", wifis);
			h.setRequestBody(new NameValuePair[] { par1, par3, par2, par4, par5});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:collect/"+rp);
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
    //注册.............................................................................................
	//注册
	public static SResponse register(Guardian g,final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"guardian/register.do");
			NameValuePair newNumPr = new NameValuePair("phone", g.getPhone());
			NameValuePair newPwdPr = new NameValuePair("password", g.getPassword());
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { newNumPr, newPwdPr,authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//海外注册
	public static SResponse foreignRegister(Guardian guardian,final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"guardian/abroadRegister.do");
			NameValuePair newNumPr = new NameValuePair("phone", guardian.getPhone());
			NameValuePair newPwdPr = new NameValuePair("password", guardian.getPassword());
			NameValuePair emailPr = new NameValuePair("email", guardian.getEmail());
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { newNumPr, newPwdPr,emailPr ,authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:foreignRegister/"+rp);
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//邮箱找回密码
	public static SResponse foreignForgot(final String email){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"email/findPassword.do");
			NameValuePair par1 = new NameValuePair("email", email);
			h.setRequestBody(new NameValuePair[] { par1});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//验证重置密码手机号和验证码合法性
	public static SResponse verify_forgotPsw(final String phone,final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"findPsw/authPhone.do");
			NameValuePair phoneCode = new NameValuePair("phone", phone);
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { phoneCode, authCodePr});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//提交新密码
	public static SResponse submit_forgotPsw(final String password){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"findPsw/editPsw.do");
			NameValuePair par1 = new NameValuePair("password", password);
			h.setRequestBody(new NameValuePair[] { par1});
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			printMessage(rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//获取重置密码验证码
	public static SResponse getAuthCode_forgotPsw(final String phone){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"sms/findPswAuthCode.do");
			NameValuePair phonePr = new NameValuePair("phone", phone);
			h.setRequestBody(new NameValuePair[] { phonePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			System.out.println("http:findPssword/"+rp);
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//获取注册验证码
	public static SResponse getAuthCode(final String phone){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"sms/sendAuthCode.do");
			NameValuePair phonePr = new NameValuePair("phone", phone);
			h.setRequestBody(new NameValuePair[] { phonePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	
	//监测输入的注册验证码是否合法
	public static SResponse checkAuthCode(final String authCode){
		HttpClient client = getClient();
		PostMethod h = null;
		SResponse respense = new SResponse();
		try{
			h = new PostMethod(address+"sms/checkRegisterAuthCode.do");
			NameValuePair authCodePr = new NameValuePair("authCode", authCode);
			h.setRequestBody(new NameValuePair[] { authCodePr });
			client.executeMethod(h);
			String rp = h.getResponseBodyAsString();
			int ret = JSON.parseObject(rp).getIntValue("ret");
			if(ret == SBProtocol.OK){
				respense.setCode(SBProtocol.OK);
				return respense;
			}
			respense.setCode(SBProtocol.FAIL);
			respense.setMsg(JSON.parseObject(rp).getString("msg"));
			return respense;
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			h.releaseConnection();
		}
		return respense;
	}
	//从服务器获取图片验证码
		public static SResponse getVerificationImg(final String fileName){
			long before=0;
			long after =0;
			beforeHttpOperation(before, after);
			HttpClient client = getClient();
			GetMethod h = null;
			SResponse respense = new SResponse();
			try{
				h = new GetMethod(address+"util/getAuthImg.do");
				int statusCode = client.executeMethod(h);
				afterHttpOperation(before, after, " : getVerificationImage : 获取图片验证码    : ");
				InputStream in = h.getResponseBodyAsStream();
				if(statusCode == HttpStatus.SC_OK){
					FileOutputStream out = new FileOutputStream(new File(fileName));  
					byte[] b = new byte[1024];
					int len=-1;
					while((len = in.read(b))!=-1){
						out.write(b, 0, len);
					}
					in.close();
					out.close();
					respense.setCode(SBProtocol.OK);
					return respense;
				}
				respense.setCode(SBProtocol.FAIL);
				return respense;
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				h.releaseConnection();
			}
			return respense;
		}
}
