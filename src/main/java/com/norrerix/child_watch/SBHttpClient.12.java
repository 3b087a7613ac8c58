package com.norrerix.child_watch;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.norrerix.child_watch.bean.ContactsBean;
import com.norrerix.child_watch.bean.SResponse;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PostMethod;

public class SBHttpClient {

	private static HttpClient client = null;

	public static String address = "http://api.example/";

	public static SResponse contactsModify(ContactsBean contact) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "watchContacts/update.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(contact.getWristbandId()));
			NameValuePair parm2 = new NameValuePair("phone", String.valueOf(contact.getPhone()));
			NameValuePair parm3 = new NameValuePair("shortphone", String.valueOf(contact.getShortphone()));
			NameValuePair parm4 = new NameValuePair("nick", contact.getNick());
			NameValuePair parm5 = new NameValuePair("contactsId", String.valueOf(contact.getContactsId()));
			NameValuePair[] data = { parm1, parm2, parm3, parm4, parm5 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts modify:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse contactsDel(int contactsId) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "watchContacts/del.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("contactsId", String.valueOf(contactsId));
			NameValuePair[] data = { parm1 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:contacts del:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret != SBProtocol.OK) {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse phoneChargeChatUpdate(int wristbandId, String startTime, String endTime) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "smsReceRecord/querySms.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			if (startTime != null && endTime != null) {
				NameValuePair parm2 = new NameValuePair("startTime", startTime);
				NameValuePair parm3 = new NameValuePair("endTime", endTime);
				postMethod.setRequestBody(new NameValuePair[] { parm1, parm2, parm3 });
			} else {
				postMethod.setRequestBody(new NameValuePair[] { parm1 });

			}
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:querySms:/" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse phoneChargeChatUpdate(int wristbandId) {
		return phoneChargeChatUpdate(wristbandId, null, null);
	}

	public static SResponse phoneChargeChatSubmit(int wristbandId, String phone, String content) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "smsReceRecord/queryFee.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			if (phone != null && content != null) {
				NameValuePair parm2 = new NameValuePair("phone", phone);
				NameValuePair parm3 = new NameValuePair("content", content);
				postMethod.setRequestBody(new NameValuePair[] { parm1, parm2, parm3 });
			} else {
				postMethod.setRequestBody(new NameValuePair[] { parm1 });

			}
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getChargeRecord(int wristbandId, int type) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "recharge/queryByStateAndWristbandId.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("state", String.valueOf(type));
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1, parm2 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse SetSimWithoutCheck(int wristbandId, String simno) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "simNO/setSimNONotCheck.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("simNO", simno);
			NameValuePair parm2 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1, parm2 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "smsReceRecord/queryFee:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				String chatsZipZtring = JSON.parseObject(result).getString("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getHistoryFilterSupport(int wristbandId) {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "historyFilter/getSwitch.do";
			postMethod = new PostMethod(url);
			NameValuePair parm1 = new NameValuePair("wristbandId", String.valueOf(wristbandId));
			NameValuePair[] data = { parm1 };
			postMethod.setRequestBody(data);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "historyFilter/getSwitch:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);
			if (ret == SBProtocol.OK) {
				Boolean chatsZipZtring = JSON.parseObject(result).getBoolean("data");
				respense.setResult(chatsZipZtring);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse getWelcomeAd() {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "adImage/getAdImage.do";
			postMethod = new PostMethod(url);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:/adImage/getAdImage:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret == SBProtocol.OK) {
				String url2Down = JSON.parseObject(result).getString("data");
				respense.setResult(url2Down);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	public static SResponse downloadWelcomeAd(String protURL) {
		beforeHttpOperation(0, 0);
		HttpClient httpclient = getClient();
		GetMethod httpgets = null;
		SResponse respense = new SResponse();
		try {
			File path = new File(SBProtocol.TBIT_FILE_AD);
			if (!path.exists()) {
				path.mkdir();
			} else {
				// Clear the directory before downloading
				File[] files = path.listFiles();
				for (File file : files) {
					file.delete();
				}
			}
			httpgets = new GetMethod(protURL);

			GetMethod finalHttpgets = httpgets;
			int status = httpclient.executeMethod(finalHttpgets);
			System.out.println("http:downloadAdImg/" + status);
			InputStream instream = httpgets.getResponseBodyAsStream();
			if (status == 200) {
				FileOutputStream out = new FileOutputStream(new File(SBProtocol.TBIT_FILE_AD + "welcomeAD" + ".jpg"));
				byte[] buffer = new byte[1024];
				int ch = 0;
				while ((ch = instream.read(buffer)) != -1) {
					out.write(buffer, 0, ch);
				}
				instream.close();
				out.close();
				respense.setCode(SBProtocol.OK);
			} else {
				respense.setCode(SBProtocol.FAIL);
				return respense;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (httpgets != null) {
				httpgets.releaseConnection();
			}
		}
		return respense;
	}

	public static SResponse getFeedBack() {
		HttpClient client = getClient();
		PostMethod postMethod = null;
		SResponse respense = new SResponse();
		try {
			String url = address + "feedback/getByGuardianId.do";
			postMethod = new PostMethod(url);
			client.executeMethod(postMethod);
			String result = postMethod.getResponseBodyAsString();
			Log.v("http client", "http:/feedback:" + result);
			int ret = JSON.parseObject(result).getIntValue("ret");
			respense.setCode(ret);

			if (ret == SBProtocol.OK) {
				String feedbackBeans = JSON.parseObject(result).getString("data");
				respense.setResult(feedbackBeans);
			} else {
				respense.setCode(SBProtocol.FAIL);
				respense.setMsg(JSON.parseObject(result).getString("msg"));
				respense = isReLogin(respense.getMsg(), respense);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			postMethod.releaseConnection();
		}
		return respense;
	}

	private static void printMessage(String url) {
		System.out.println(url);
	}

	// "-101" sends the user back to the login screen, "-1" logs in again with the stored account
	private static SResponse isReLogin(String msg, SResponse respense) {
		SResponse r = respense;
		if (msg.equals("-101")) {
			exit();
			AppManager.toLogin(true);
			r = null;
		} else if (msg.equals("-1")) {
			SBApplication app = SBApplication.getInstance();
			String phone = app.getGuardianPhone();
			String pwd = app.getGuardianPassword();
			login(phone, pwd, SBApplication.lang);
			r = new SResponse();
			r.setCode(SBProtocol.CON_FAIL);
		}
		return r;
	}

	@SuppressWarnings("unused")
	private static void beforeHttpOperation(long rxBytes, long txBytes) {
	}

	@SuppressWarnings("unused")
	private static void afterHttpOperation(long rxBytes, long txBytes, final String url) {
	}

}
