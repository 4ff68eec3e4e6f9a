/*
 * Handles messages the upstream platform pushes over the slave link, where it connects to this
 * service. handle logs the message and resolves the platform, closing the channel when none is
 * found. When checkBranchStatus reports true, it accepts only message 36865 and closes the link
 * for anything else. Accepted messages go by id to the slave-link handler or the 1078 audio-video
 * handler, or are forwarded through FeginClient. Most forwarded ids first go through
 * checkLoseMsgSn; some ids also get a direct reply on the slave or main link.
 */
package com.zw.eureka809.handle.t809;

import com.alibaba.fastjson.JSON;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchLogout;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.DownManageMsgReq;
import com.zw.common.domain.t809.body.UpManageMsgRsp;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.utils.T809SlaveLink1078Handle;
import com.zw.eureka809.utils.T809SlaveLinkMessageHandle;

import io.netty.channel.ChannelHandlerContext;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 上级平台推送来的从链路消息处理器
 *
 */
@Component
public class T809ServerMessageHandler {
	private static final Logger logger = LoggerFactory.getLogger(T809ServerMessageHandler.class);
	@Autowired
	private T809Manager t809Manager;
	@Autowired
	private T809SlaveLinkMessageHandle slaveLinkMessageHandle;
	@Autowired
	private T809SlaveLink1078Handle t809SlaveLink1078Handle;
	@Autowired
	private MsgUtil msgUtil;
	@Autowired
	private FeginClient feginClient;
	@Autowired
	private ChannelManager channelManager;

	public void handle(ChannelHandlerContext ctx, T809Message message) {
		try {
			Integer centerId = message.getMsgHead().getMsgGNSSCenterId();
			String platformId = message.getMsgHead().getPlatId();
			String linkAddress = ctx.channel().remoteAddress().toString();
			Integer msgId = message.getMsgHead().getMsgID();

			logger.info("T809从链路[{}|{}]接收到消息：{}", ctx.channel().remoteAddress().toString(),
					message.getMsgHead().getMsgIdHex(), JSON.toJSONString(message));
			// 查询平台信息
			T809PlatformParam platformParam = t809Manager.getPlatformInfoByPlateId(platformId,
					2);
			// An unknown platform gets no reply: the connection is closed right away.
			if (Objects.isNull(platformParam)) { // 未找到对应的绑定平台
				logger.error("{}|{}|{}未找到对应的绑定平台信息;自动关闭连接链路", linkAddress, centerId, String.format("0x%04X", msgId));
				ctx.channel().close();
				return;
			}
			// 从链路未认证时，只接收从链路连接消息
			if (channelManager.checkBranchStatus(platformId)
					&& msgId != 36865) {
				// When checkBranchStatus reports true, any id other than 36865 invalidates the
				// branch channel with code 3 and closes the connection, so the handshake message
				// must come first.
				logger.error("{}|{}|{}对应的平台从链路未认证成功;自动关闭连接链路",
						linkAddress, centerId, String.format("0x%04X", msgId));
				channelManager.invalidateBranchChannel(platformId,
						3);
				ctx.channel().close();
				return;
			}
			// The platform's protocol type is set on the head before dispatch so downstream
			// handlers read it from the message.
			message.getMsgHead().setProtocolType(platformParam.getProtocolType());
			switch (msgId) { // 消息ID
				case 36865 -> { // 0x9001 从连接请求
					slaveLinkMessageHandle.downConnectReq(message, ctx.channel(), platformParam);
				}
				// The 36868 reply goes out on the slave channel before it is invalidated with code
				// 4. Reversing this order would leave no branch channel to reply on.
				case 36867 -> { // 0x9003
					/**
					 * 从链路注销 应答
					 */
					t809Manager.sendToBranchByPlateId(msgUtil.getT809Message(36868, centerId),
							platformParam.getId());
					BranchLogout branchLogout = JSON.parseObject(JSON.toJSONString(message.getMsgBody()),
							BranchLogout.class);
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
					// The disconnect notice is sent with argument 0, and the status message
					// follows the invalidation, so it reflects the closed branch.
					t809Manager.t809UpDisconnectInform(platformParam, 0);
					channelManager.invalidateBranchChannel(platformParam.getId(),
							4);
					logger.info("{}|{}上级平台注销从连链路！", linkAddress, centerId);
					logger.error("{}|{}上级平台注销从连链路！", linkAddress, centerId);
					feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
					logger.info("{}|{}上级平台注销从连链路，校验码异常(平台:{}|上级:{})！", linkAddress, centerId,
							platformParam.getVerifyCode(), branchLogout.getVerifyCode());
				}
				case 36869 -> { // 0x9005 收到从链路连接保持请求
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(),
							message.getMsgHead());
					// The keep-alive is forwarded after the serial-number check and before the
					// 36870 reply is sent back on the slave link.
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
					// 发送从链路连接保持应答
					T809Message downLinktestResp = msgUtil.getT809Message(36870, centerId);
					t809Manager.sendToBranchByPlateId(downLinktestResp, platformParam.getId());
				}
				case 36871 -> { // 0x9007 从链路 断开通知
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(),
							message.getMsgHead());
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
					feginClient.sendMessage(msgUtil.getT809ToPlateStatusMsg(platformParam.getId()));
				}
				case 37121 -> { // 0x9101
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(),
							message.getMsgHead());
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
				case 37122 -> { // 0x9102 主链路业务消息丢失查询请求
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, message.getMsgHead().getMsgID(),
							message.getMsgHead());
					// The body must already be decoded as a DownManageMsgReq; the reply copies
					// only its start and end times.
					DownManageMsgReq downManageMsgReq = (DownManageMsgReq) message.getMsgBody();
					// 此处简化处理
					UpManageMsgRsp upManageMsgRsp = new UpManageMsgRsp();
					upManageMsgRsp.setDataType(0x1102);// 主链路接收业务消息丢失应答
					upManageMsgRsp.setDataLength(28);
					upManageMsgRsp.setPlatformId(platformParam.getPlatformId());// 平台唯一编码
					upManageMsgRsp.setStartTime(downManageMsgReq.getStartTime());// 起始时间
					upManageMsgRsp.setEndTime(downManageMsgReq.getEndTime());// 结束时间
					// The counts are fixed rather than computed: 0 lost messages, 1 disconnect and
					// a disconnect time of 10.
					upManageMsgRsp.setLoseDymamicSum(0); // 定位动态消息丢失总数
					upManageMsgRsp.setDisconnectNum(1);
					upManageMsgRsp.setDisconnectTime(10);
					T809Message t809Message = msgUtil.getT809Message(4354, centerId, upManageMsgRsp);
					// This reply goes out on the main channel as message 4354, not on the slave
					// link the request came from.
					t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
				}
				case 37376 -> { // 0x9200 从链路动态信息交换
					slaveLinkMessageHandle.downExgMsg(message, platformParam);
				}
				case 37632 -> { // 0x9300 平台间信息交互
					slaveLinkMessageHandle.downPlatformMsg(message, platformParam);
				}
				case 37888, 39936 -> { // 0x9400, 0x9C00
					// For these ids the body is parsed as BranchVehicleInfo, and its data type,
					// not the message id, is passed to checkLoseMsgSn.
					BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()),
							BranchVehicleInfo.class);
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
				case 38144 -> { // 0x9500 从链路车辆监管
					slaveLinkMessageHandle.downCtrlMsg(message, platformParam);
				}
				case 38400 -> { // 0x9600
					BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()),
							BranchVehicleInfo.class);
					// 检查丢失的动态消息
					slaveLinkMessageHandle.checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());
					feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
				}
				case 38912 -> { // 0x9800 从链路实时音视频传输请求
					t809SlaveLink1078Handle.downRealvideoMsg(message, platformParam);
				}
				case 39168 -> { // 0x9900 从链路音视频资源列表查询请求
					t809SlaveLink1078Handle.downSearchMsg(message, platformParam);
				}
				case 39424 -> { // 0x9A00 从链路音视频回放请求
					t809SlaveLink1078Handle.downPlaybackMsg(message, platformParam);
				}
				case 39680 -> { // 0x9B00 从链路音视频下载请求
					t809SlaveLink1078Handle.downDownloadMsg(message, platformParam);
				}

			}
		} catch (Exception ex) {
			// The log includes the remote address, the message id in hex, the whole message as
			// JSON and the exception. Nothing is rethrown, and the channel is left open.
			logger.error("{}|{}从链路异常:{}|{}", ctx.channel().remoteAddress().toString(),
					message.getMsgHead().getMsgIdHex(),
					Objects.isNull(message) ? "" : JSON.toJSONString(message),
					ex.getMessage(),
					ex);
		}
	}
}
