/*
 * Handles the video requests that arrive on the T809 subordinate link. Each public method turns
 * the incoming body into a BranchVehicleInfo, branches on its data type and forwards the original
 * message toward the device through the Feign client. For the two start-up cases (39425 and
 * 38913), it also builds an acknowledgement that carries the configured resource host and port. It
 * writes that reply into the same BranchVehicleInfo and sends it up the platform's main channel
 * through T809Manager. getT809Vehicle is the shared step that attaches the reply body and wraps it
 * into a T809Message.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.zw.common.config.VedioConfig;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.RealVideoStartUp;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.domain.t809.body.module.VideoInfo;
import com.zw.common.utils.JsonUtil;
import com.zw.common.utils.MsgUtil;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.T809Manager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 处理T809二级联网下发的消息
 */
@Component
public class T809SlaveLink1078Handle {

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FeginClient feginClient;

    /**
     * Supplies the resource host and port that are written into every acknowledgement built here.
     */
    @Autowired
    private VedioConfig vedioConfig;

    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLink1078Handle.class);

    /**
     * 历史存储音视频下发处理
     *
     * @param t809Message   下发消息
     * @param platformParam 平台信息
     */
    public void downPlaybackMsg(T809Message t809Message, T809PlatformParam platformParam) {

        try {
            // Serialising and reparsing the body converts whatever object the decoder produced
            // into a BranchVehicleInfo, whatever its runtime class.
            BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
            // Only data type 39425 gets an acknowledgement. Every data type, including unknown
            // ones, still reaches the forwarding step below.
            switch (info.getDataType()) {
                case 39425:
                    // The acknowledgement is sent before the message is forwarded to the device,
                    // so the upper platform receives a result without waiting for the device.
                    downPlaybackMsgStartup(info, platformParam, t809Message.getMsgHead().getMsgSN());
                    break;
                default:
                    break;
            }
            feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
        } catch (Exception ex) {
            // One catch covers both steps: if building or sending the acknowledgement throws, the
            // forward to the device is skipped and only the log entry remains.
            logger.error("T809-录像回放消息-异常:" + ex.getMessage(), ex);
        }
    }

    /**
     * 下发远程录像下载消息
     * @param t809Message
     * @param platformParam
     */
    public void downDownloadMsg(T809Message t809Message, T809PlatformParam platformParam) {
        // This parse sits outside the try, so a conversion failure here reaches the caller instead
        // of being logged.
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
        try {
            // Starts as true, so every data type other than 39681 is forwarded unconditionally.
            boolean result = true;
            switch (info.getDataType()) {
                case 39681:
                    result = downDownloadMsgStartup(info, platformParam, t809Message.getMsgHead().getMsgSN());
                    break;
                default:
                    break;
            }
            if (result) {
                feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
            }
        } catch (Exception ex) {
            logger.error("T809-远程录像操作异常:{}", ex.getMessage(), ex);
        }

    }

    /**
     * 远程录像下载-开始下载
     * @param info
     * @param platformParam
     * @param msgSn
     * @return 是否继续下发给终端
     */
    private boolean downDownloadMsgStartup(BranchVehicleInfo info, T809PlatformParam platformParam, Integer msgSn) {
        VideoInfo videoInfo = (VideoInfo) JsonUtil.stringToObject(info.getData(), VideoInfo.class);
        return true;
    }

    private void downPlaybackMsgStartup(BranchVehicleInfo info, T809PlatformParam platformParam, Integer msgSn) {
        // The reply always reports result 0, whatever the device later does.
        PlayBackMsgStartUpAck playBackMsgStartUpAck = new PlayBackMsgStartUpAck();
        playBackMsgStartUpAck.setResult(0);
        playBackMsgStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        playBackMsgStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());
        // The source data type and the request's serial number are echoed so the upper platform
        // can pair the reply with its request. The same object's data type then changes from 39425
        // to 6657.
        info.setSourceDataType(39425);
        info.setSourceMsgSn(msgSn);
        info.setDataType(6657);
        // The body length is a fixed value and is not computed from the acknowledgement.
        info.setDataLength(35);
        // 6656 is the outer message id. getT809Vehicle replaces info's data with the
        // acknowledgement, so the caller's info object is changed in place.
        T809Message t809Message = getT809Vehicle(playBackMsgStartUpAck, 6656, info, platformParam.getCenterId());
        // The reply goes out on the platform's main channel, not on the subordinate link the
        // request came in on.
        t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
    }


    /**
     * 实时音视频控制消息下发处理
     *
     * @param message       消息
     * @param platformParam 平台信息
     */
    public void downRealvideoMsg(T809Message message, T809PlatformParam platformParam) {
        try {
            BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
            switch (info.getDataType()) {
                //音视频实时开始请求
                case 38913:
                    RealVideoStartUp realVideoStartUp = JSON.parseObject(JSON.toJSONString(info.getData()), RealVideoStartUp.class);
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                    upRealvideoMsgStartupAck(info, message, platformParam, 0);
                    break;
                default:
                    // All other real-time data types are forwarded with no acknowledgement.
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
            }
        } catch (Exception ex) {
            logger.error("T809-实时视频消息-异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * Mirrors downPlaybackMsgStartup with different codes and a caller-supplied result, and reads
     * the serial number straight from the message head.
     */
    private void upRealvideoMsgStartupAck(BranchVehicleInfo info, T809Message message, T809PlatformParam platformParam,Integer result) {
        RealVideoStartUpAck realVideoStartUpAck = new RealVideoStartUpAck();
        realVideoStartUpAck.setResult(result);
        realVideoStartUpAck.setServerIp(vedioConfig.getCheckResourceHost());
        realVideoStartUpAck.setServerPort(vedioConfig.getCheckResourcePort());
        info.setSourceDataType(38913);
        info.setSourceMsgSn(message.getMsgHead().getMsgSN());
        // The data type changes from 38913 to 6145 inside the reply, and the outer message id
        // below is 6144.
        info.setDataType(6145);
        info.setDataLength(35);
        T809Message t809Message = getT809Vehicle(realVideoStartUpAck, 6144, info, platformParam.getCenterId());
        t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
    }

    /**
     * 视频信息查询下发
     *
     * @param message       消息实体
     * @param platformParam 平台信息
     */
    public void downSearchMsg(T809Message message, T809PlatformParam platformParam) {
        // This parse is also outside the try, so conversion errors propagate to the caller.
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        try {
            // Only 39170 is forwarded. Every other data type is dropped without forwarding or
            // reply, unlike downRealvideoMsg, which forwards everything.
            switch (info.getDataType()) {
                case 39170:
                    VideoInfo realVideoFileListReq = JSON.parseObject(JSON.toJSONString(info.getData()), VideoInfo.class);
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
            logger.error("T809-视频信息查询-异常:{}", ex.getMessage(), ex);
        }
    }

    /**
     * 组装车辆动态信息交换消息
     * @param mainModule  消息体
     * @param msgId 消息id
     * @param info 主链接消息包装
     * @param centerId 平台接入码
     * @return 组装好的消息
     */
    public T809Message getT809Vehicle(MainModule mainModule, Integer msgId, BranchVehicleInfo info,
                                      Integer centerId) {
        // Overwrites info's data, so the passed-in object now carries the reply body. msgUtil then
        // wraps it with the given message id and centre id.
        info.setData(mainModule);
        return msgUtil.getT809Message(msgId, centerId, info);
    }

}
