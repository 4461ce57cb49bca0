/*
 * Builds framed command packets for a device, sends them over a connection from the p2papi
 * library, and turns the reply into an int array. Each frame is two header bytes, a length byte,
 * one or two command bytes and an XOR checksum of all preceding bytes. sendMes requests a
 * connection id and connects the module when none is held, then writes the frame, waits, reads and
 * hands the bytes to receiverMes. The connection id, the module mode and state, and the connection
 * flag live as static fields of Configuration, which these methods read and change. The other
 * methods wrap single library calls and log their result codes; initP2P runs once per program
 * start and ConnectServer again after each reconnect.
 */
package com.obdevan.purifiers.webservice;

import android.content.Context;
import android.util.Log;

import com.calvovik.p2papi;
import com.obdevan.purifiers.model.Localvariables;
import com.obdevan.purifiers.util.MyLog;
import com.obdevan.purifiers.util.SharePreUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class SocketLanUtil {
	public static DatagramPacket sendPacket;
	public static DatagramSocket client;
	public static InetAddress addr; // 目的地址 广播地址 192.168.1.255 直连 ip
	public static final int port = 8888; // 目的端口

	public static final int MSG_STATE_CONNECTED = 1;
	public static final int MSG_STATE_NOCONNECTED = 2;
	@Localvariables(status = "Start")
	public static Boolean taskSearchWlanState = true;
	/**
	 * Builds a 5-byte frame with one command byte and returns the parsed reply from sendMes, or
	 * null when no valid reply arrives.
	 */
	@Localvariables
	public static int[] initMes_5(byte cmd) { 
		MyLog.i("initMes_5 cmd :"  + cmd);
		byte sendBuf5[] = new byte[5];
		sendBuf5[0] = Configuration.CMD_HEAD_1;
		sendBuf5[1] = Configuration.CMD_HEAD_2;
		sendBuf5[2] = Configuration.CMD_LENTH_2;
		sendBuf5[3] = cmd;
		// receiverMes checks replies with the same rule: XOR of every byte but the last must equal
		// the last.
		sendBuf5[4] = (byte) (sendBuf5[0] ^ sendBuf5[1] ^ sendBuf5[2]
				^ sendBuf5[3]);
		return sendMes(sendBuf5);
	}

	/**
	 * Same as initMes_5 but carries two command bytes, giving a 6-byte frame whose length byte is
	 * CMD_LENTH_3.
	 */
	public static int[] initMes_6(byte cmd_1, byte cmd_2) {
		MyLog.i("initMes_5 cmd_1 :"  + cmd_1);
		MyLog.i("initMes_5 cmd_2 :"   + cmd_2);
		byte sendBuf6[] = new byte[6];
		sendBuf6[0] = Configuration.CMD_HEAD_1;
		sendBuf6[1] = Configuration.CMD_HEAD_2;
		sendBuf6[2] = Configuration.CMD_LENTH_3;
		sendBuf6[3] = cmd_1;
		sendBuf6[4] = cmd_2;
		sendBuf6[5] = (byte) (sendBuf6[0] ^ sendBuf6[1] ^ sendBuf6[2]
				^ sendBuf6[3] ^ sendBuf6[4]);
		return sendMes(sendBuf6);
	}

	/**
	 * Returns null unless CONN_STATE is true, the module mode is 1, 2 or 3, the write succeeds and
	 * a non-empty reply is read; only then are the reply bytes parsed.
	 */
	public static int[] sendMes(byte[] sendBuf) {
		if (Configuration.CONN_STATE) {
			// A negative id means none is held: a new one is requested, the module is connected
			// through it, and the id is released again if the connect did not give mode 1, 2 or 3.
			if (Configuration.P2P_CONNECT_ID < 0) {
				Configuration.P2P_CONNECT_ID = GetConnID();
				if (Configuration.P2P_CONNECT_ID >= 0) {
					ConnectModule(Configuration.DEVICE_ID,
							Configuration.DEVICE_PASS, Configuration.P2P_CONNECT_ID);
					if (Configuration.CONN_MODULE_MODE != 1
							&& Configuration.CONN_MODULE_MODE != 2
							&& Configuration.CONN_MODULE_MODE != 3) {
						FreeConnID(Configuration.P2P_CONNECT_ID);
						Configuration.P2P_CONNECT_ID = -1;
					}

				}
			}

			// connection id used for this write and read
			int connId = Configuration.P2P_CONNECT_ID;
			if (connId < 0
					&& Configuration.DEVICE_ID == null)
				return null;
			if (!"".equals(Configuration.DEVICE_ID)) {
				MyLog.i("LeeMID1:" + Configuration.DEVICE_ID);
				if (Configuration.CONN_MODULE_MODE != 1
						&& Configuration.CONN_MODULE_MODE != 2
						&& Configuration.CONN_MODULE_MODE != 3) {
					FreeConnID(Configuration.P2P_CONNECT_ID);
					Configuration.P2P_CONNECT_ID = -1;
				}
				if (Configuration.CONN_MODULE_MODE != 1
						&& Configuration.CONN_MODULE_MODE != 2
						&& Configuration.CONN_MODULE_MODE != 3) {
				} else {
					int WriteCode = p2papi.P2PWrite(
							connId, sendBuf,
							sendBuf.length);
					if (WriteCode > 0) {
						MyLog.i("Leeother:" + WriteCode);
						MyLog.i("Leewrite success");
						// Replies longer than 60 bytes are cut off at 60; only the first ReadCode
						// bytes are copied to buf2 so receiverMes sees the exact frame length.
						int len = 60;
						byte[] buf = new byte[len];
						try {
							// Short pause before reading; P2PRead then waits up to 1000 for data.
							Thread.sleep(50);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
						int ReadCode = p2papi.P2PRead(connId,
								buf, len, 1000);
						MyLog.i("Leeread:" + ReadCode);
						// A zero or negative read code is only logged, and the method falls
						// through to return null.
						if (ReadCode <= 0) {
							switch (ReadCode) {
							case -16:

								break;
							case -10:
								MyLog.i("LeeSocket error :" + WriteCode);
								break;
							default:
								break;
							}
						} else {
							byte[] buf2 = new byte[ReadCode];
							for (int i = 0; i < ReadCode; i++) {
								buf2[i] = buf[i];
							}
							return receiverMes(buf2);
						}
						
						
					} else {
						// For codes -16 and -10 the id is freed, all modules are disconnected and
						// CONN_STATE is cleared, so later calls return null until CONN_STATE is
						// set true again; other failing codes just return null.
						switch (WriteCode) {
						case -16:
							// 请检查 connID
							MyLog.i("LeeconnID :" + WriteCode);
							p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
							p2papi.P2PDisconnectAllModules();
							Configuration.CONN_STATE = false;
							break;
						case -10:
							// 生成 socket 错误,数据发送失败
							MyLog.i("LeeSocket error :" + WriteCode);

							p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
							p2papi.P2PDisconnectAllModules();
							Configuration.CONN_STATE = false;
							break;
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for frames shorter than 3 bytes, a checksum mismatch, a length byte that is too
	 * large, or a length and command pair not handled below.
	 */
	public static int[] receiverMes(byte[] result_temp) {
		int[] re_values = null;

		int length = result_temp.length;
		if (length < 3) {
			return re_values;
		}
		byte check = result_temp[0];
		for (int i = 1; i < length - 1; i++) {
			check = (byte) (check ^ result_temp[i]);
		}
		if (check == result_temp[length - 1]) {

			// The length byte at index 2 selects how many values are read from index 3 on; the
			// frame must hold at least data_len + 2 bytes, so data_len 3 needs 5 bytes and returns
			// indices 3 and 4.
			int data_len = result_temp[2];
			MyLog.i("Leedata_len"   + data_len);
			if (data_len + 2 > length) {
				return re_values;
			}
			if (data_len == 2) {
				re_values = new int[] { result_temp[3] };
			} else if (data_len == 3) {
				re_values = new int[] { result_temp[3], result_temp[4] };
			} else if (data_len == 4) {
				// Index 4 is a sign flag and index 5 the size, so bytes 1 and 5 give -5; any other
				// flag leaves the result null.
				if (result_temp[3] == Configuration.CMD_GET_TEMP) // 状态下的温度
				{
					if (result_temp[4] == 0) // 正温度
					{
						re_values = new int[] { result_temp[3], result_temp[5] };
					} else if (result_temp[4] == 1) // 负温度
					{
						re_values = new int[] { result_temp[3],
								result_temp[5] * (-1) };
					}
				} else // 升级状态下的
				{
					// Indices 4 and 5 form a big-endian 16-bit value; a negative low byte gets 256
					// added to undo sign extension, so 0x01 and (byte)0xF4 = -12 give 256 - 12 +
					// 256 = 500.
					if (result_temp[5] < 0) {
						re_values = new int[] {
								result_temp[3],
								result_temp[4] * 256 + result_temp[5] + 256 };
					} else {
						re_values = new int[] {
								result_temp[3],
								result_temp[4] * 256 + result_temp[5] };
					}
				}
			} else if (data_len == 10) 
			{
				// Only this command is decoded for length 10, giving the nine signed bytes at
				// indices 3 to 11.
				if (result_temp[3] == Configuration.CMD_GET_ALL_MACHINE_STATE) {
					re_values = new int[] { result_temp[3], result_temp[4],
							result_temp[5], result_temp[6], result_temp[7],
							result_temp[8], result_temp[9], result_temp[10],
							result_temp[11] };
					String text = String.valueOf(re_values);
					MyLog.i("Leedata_len == 10"   + text );
				}
			} else if (data_len == 16) {
				MyLog.i("Leedata_len == 16");
				// Returns nine signed bytes from indices 3 to 11, then three 16-bit values built
				// from the pairs 12–13, 14–15 and 16–17 in the same way as above.
				if (result_temp[3] == 0x19) {
					int pm = 0;
					if (result_temp[13] < 0) {
						pm = result_temp[12] * 256 + result_temp[13] + 256;
					} else {
						pm = result_temp[12] * 256 + result_temp[13];
					}

					int last_time;
					if (result_temp[15] < 0) {
						last_time = result_temp[14] * 256 + result_temp[15]
								+ 256;
					} else {
						last_time = result_temp[14] * 256 + result_temp[15];
					}

					int set_time;
					if (result_temp[17] < 0) {
						set_time = result_temp[16] * 256 + result_temp[17]
								+ 256;
					} else {
						set_time = result_temp[16] * 256 + result_temp[17];
					}

					re_values = new int[] { result_temp[3], result_temp[4],
							result_temp[5], result_temp[6], result_temp[7],
							result_temp[8], result_temp[9], result_temp[10],
							result_temp[11], pm, last_time, set_time };

					// Space-separated dump of the raw frame, for the log only.
					String res2 = "";
					for (byte b : result_temp) {
						res2 += " " + b;
					}
					MyLog.i("Lee" + res2);
				}
				else 
				{
					MyLog.i("Leedata_len > 16");
				}
			}
		}

		return re_values;
	}

	static int connectID;

	/**
	 * p2p 初始化，开启程序只需要调用一次
	 * 
	 * @return
	 */

	public static int initP2P() {
		// The result code is only logged here, so callers must act on the returned value
		// themselves.
		final int init_result = p2papi.P2PInit("203.0.113.1",
				"203.0.113.2", "192.168.18.25", "192.168.18.26");
		Log.d("initP2P", init_result + "");
		switch (init_result) {
		case 0:
			Log.d("bai initP2P", "正常");
			MyLog.i("bai initP2P正常");
			break;
		case -1:
			Log.d("initP2P", "主服务器地址为NULL");
			MyLog.i("bai initP2P主服务器地址为NULL");
			break;
		case -2:
			Log.d("initP2P", "辅服务器地址为NULL");
			MyLog.i("bai initP2P辅服务器地址为NULL");
			break;
		case -3:
			Log.d(" baiinitP2P", "内存分配错误");
			break;

		case -5:
			Log.d("baiinitP2P", "socket创建错误");
			break;
		case -6:
			Log.d("baiinitP2P", "socket绑定错误");
			break;
		case -15:
			Log.d("baiinitP2P", "socket属性修改错误");
			break;

		default:
			Log.d("baiinitP2P", "其他问题");
			break;
		}
		return init_result;
		/**
		 * 返回 0 正常 -1 主服务器地址为NULL -2 辅服务器地址为NULL -3 内存分配错误 -5 socket
		 * 创建错误 -6socket 绑定错误 -15socket 属性修改错误
		 */
	}

	/**
	 * p2p 和服务器建立 socket，每次重新联网时需调用一次
	 * 
	 * @return
	 */
	public static int ConnectServer() {
		// As with initP2P, the code is logged and returned unchanged.
		final int init_result = p2papi.P2PConnectServer();
		Log.d("bai ConnectServer", init_result + "");

		switch (init_result) {
		case 0:
			Log.d("bai ConnectServer", "正常");
			break;
		case -4:
			Log.d("bai ConnectServer", "域名解析错误");
			break;
		case -5:
			Log.d("bai ConnectServer", "socket创建错误");
			break;
		case -7:
			Log.d("bai ConnectServer", "socket发送错误");
			break;
		case -10:

			Log.d("bai ConnectServer", "socket接收错误");
			break;
		case -15:
			Log.d("bai ConnectServer", "socket属性修改错误");
			break;
		case -17:
			Log.d("bai ConnectServer", "socket读超时");
			break;
		default:
			Log.d("bai ConnectServer", " 请重试");
			break;
		}
		return init_result;
		/**
		 * 返回 0 正常 -4 域名解析错误 -5 socket 创建错误 -7socket 发送错误 -10socket 接收错误 -15socket
		 * 属性修改错误 -17 socket 读超时
		 */
	}

	/**
	 * 查询系统内的有效 conn_id
	 * 
	 * @return
	 */
	public static int GetConnID() {
		// Allows five attempts in total.
		return GetConnID(5);
	}

	/**
	 * Each attempt stores its raw result in P2P_CONNECT_ID, so after five failures the field and
	 * the return value both hold the fifth negative code; any negative result retries while tries
	 * is above 1.
	 */
	private static int GetConnID(int tries) {
		int init_result = p2papi.P2PGetConnID();
		MyLog.i("bai init_result：" + init_result);
		Configuration.P2P_CONNECT_ID = init_result;
		switch (init_result) {
		case -18:
			if (tries > 1)
				init_result = GetConnID(tries - 1);
			break;
		default:
			if (init_result < 0 && tries > 1)
				init_result = GetConnID(tries - 1);
			break;
		}
		return init_result;
		/**
		 * 返回 大于等于0，有效的连接ID 小于0，不可用的连接，此时重新调用此函数（最多5次，仍小于0则返回该值）
		 */
	}

	/**
	 * 释放连接资源, conn_id 是已经调用 P2PGetConnID 分配到的conn_id
	 * 
	 * @param connectedId
	 */
	public static void FreeConnID(int connectedId) {
		// -1 and -18 are skipped as they are not allocated ids; any other id is freed and
		// P2P_CONNECT_ID reset to -1 whatever the library returns.
		if (connectedId == -1 || connectedId == -18)
			return;
		int init_result = p2papi.P2PFreeConnID(connectedId);
		Log.d("FreeConnID", init_result + "");
		Configuration.P2P_CONNECT_ID = -1;
		switch (init_result) {
		case -16:
			break;

		default:
			break;
		}
	}

	/**
	 * 建立和设备间的连接
	 * 
	 * @param strDeviceID
	 *            设备标识
	 * @param strDevicePass
	 *            设备密码
	 * @param connect_id
	 *            连接ID
	 * @return 1:内网直连 2:中继 3:p2p
	 */
	public static int ConnectModule(final String strDeviceID,
			final String strDevicePass, final int connect_id) {
		// The connect runs on its own thread, but join blocks the caller until it ends.
		// CONN_MODULE_STATE 0 means idle: it is set to -1 while connecting, 1 on success and 0 on
		// failure; when it is not 0, or the mode is already 1 to 3, nothing is attempted and the
		// current mode is returned.
		Thread connect = new Thread(new Runnable() {

			@Override
			public void run() {
				if (Configuration.CONN_MODULE_STATE == 0) {
					Configuration.CONN_MODULE_STATE = -1;
					if (Configuration.CONN_MODULE_MODE != 1
							&& Configuration.CONN_MODULE_MODE != 2
							&& Configuration.CONN_MODULE_MODE != 3) {
						Log.d("Configuration.CONN_MODULE_MODE  -----前",
								Configuration.CONN_MODULE_MODE + "");
						Configuration.CONN_MODULE_MODE = p2papi
								.P2PConnectModule((short) 0, strDeviceID,
										strDevicePass, connect_id);
						Log.d("Configuration.CONN_MODULE_MODE  -----后",
								Configuration.CONN_MODULE_MODE + "");

						if (Configuration.CONN_MODULE_MODE != 1
								&& Configuration.CONN_MODULE_MODE != 2
								&& Configuration.CONN_MODULE_MODE != 3) {
							Configuration.CONN_MODULE_STATE = 0;
							// 释放连接资源, conn_id 是已经调用 P2PGetConnID 分配到的conn_id
							p2papi.P2PFreeConnID(Configuration.P2P_CONNECT_ID);
							Configuration.P2P_CONNECT_ID = -1;
						} else
							Configuration.CONN_MODULE_STATE = 1;
					}
				}

			}
		});
		connect.start();
		try {
			// the caller checks the mode right after this returns
			connect.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 1, 2 or 3 on success, otherwise the library's code.
		return Configuration.CONN_MODULE_MODE;
	}

	/**
	 * 向创建好的连接conn_id写入数据
	 * 
	 * @param buf
	 */
	public static void P2PWrite(byte[] buf) {
		// Writes to the shared connection id; the result is only logged.
		int init_result = p2papi.P2PWrite(Configuration.P2P_CONNECT_ID, buf,
				buf.length);
		Log.d("P2PWrite", init_result + "");
		switch (init_result) {
		case -10:
			break;
		case -16:

			break;

		default:
			break;
		}

	}

	/**
	 * 从socket连接读取已经发送过来的数据
	 */
	public static void P2PRead() {
		// Only the result code is logged; the buffer stays local to this method.
		byte[] buf = new byte[1024];
		int init_result = p2papi.P2PRead(Configuration.P2P_CONNECT_ID, buf,
				buf.length, 1000);
		Log.d("P2PRead", init_result + "");
		switch (init_result) {
		case -10:
			break;
		case -16:

			break;

		default:
			break;
		}

	}

	/**
	 * 搜索局域网内的module
	 * 
	 * @param context
	 * @return -5:socket 创建错误 -6:socket 绑定错误 -7: socket 发送错误 -10:socket 接收错误 -15:socket
	 *         属性修改错误 -20:接收不到数据。 >0 为能搜索到的设备数量
	 */

	public static int P2PSearchModulesFromLAN(Context context) {
		// When modules are found, the first one's id and password are saved through SharePreUtil;
		// the count or error code is returned either way.
		final p2papi.SearchResult result = p2papi.P2PSearchModulesFromLAN();
		Log.d("P2PSearchModulesFromLAN", result.nCount + "");
		switch (result.nCount) {
		case 0:
			break;
		case -5:
			break;
		case -6:
			break;
		case -7:

			break;
		case -10:
			break;
		case -15:
			break;
		case -20:
			break;

		default:
			if (result.nCount > 0) {
				SharePreUtil sharePreferenceUtil = new SharePreUtil(context);
				sharePreferenceUtil.setMid1(result.MID1);
				sharePreferenceUtil.setPass1(result.MPass1);
				Log.d("result.nCount", result.MID1);
			}
			break;
		}
		return result.nCount;
	}

	/**
	 * 配置模块的参数
	 * 
	 * @param cfg
	 */
	public static void P2PConfigModuleFromLAN(p2papi.ConfigParameter cfg) {
		// The result code is logged and not returned.
		int result = p2papi.P2PConfigModuleFromLAN(cfg);
		Log.d("P2PConfigModuleFromLAN", result + "");
		switch (result) {
		case -5:
			break;
		case -6:
			break;
		case -7:

			break;
		case -10:
			break;
		case -15:
			break;
		}
	}

	/**
	 * 效验MID
	 * 
	 * @param strDeviceID
	 */
	public static void P2PValidateMID(String strDeviceID) {
		// The result code is logged and not returned.
		int init_result = p2papi.P2PValidateMID(strDeviceID);
		Log.d("P2PValidateMID", init_result + "");
		switch (init_result) {
		case -1:
			break;
		case -2:
			break;
		case 1:

			break;
		case 2:
			break;
		case 3:
			break;
		}
	}

	/**
	 * 同步参数
	 * 
	 * @param nConnID
	 */
	public static void P2PSyncParameter(int nConnID) {
		// Result logged only.
		int init_result = p2papi.P2PSyncParameter(nConnID);
		Log.d("P2PSyncParameter", init_result + "");
		switch (init_result) {
		case 0:
			break;
		default:
			break;
		}
	}

	/**
	 * 修改密码
	 * 
	 * @param nConnID
	 * @param newPass
	 */
	public static void P2PChangePassword(int nConnID, String newPass) {
		// Result logged only.
		int init_result = p2papi.P2PChangePassword(nConnID, newPass);
		Log.d("P2PChangePassword", init_result + "");
		switch (init_result) {
		case 0:
			break;
		default:
			break;
		}
	}

	public static void P2PEasyLinkStart(final String ssid,
			final String pass, final Context context) {
		// Returns before the library call finishes; its result reaches only the log.
		Thread startlink = new Thread(new Runnable() {
			@Override
			public void run() {
				final int init_result = p2papi.P2PEasyLinkStart(ssid, pass);
				Log.d("P2PEasyLinkStart", init_result + "");
				switch (init_result) {
				case 0:
					break;
				default:
					break;
				}
			}
		});
		startlink.start();
	}

	public static void P2PEasyLinkStop() {
		// Runs on the calling thread, unlike P2PEasyLinkStart.
		final int init_result = p2papi.P2PEasyLinkStop();
		Log.d("P2PEasyLinkStop", init_result + "");
		switch (init_result) {
		case 0:
			break;
		default:
			break;
		}
	}

}
