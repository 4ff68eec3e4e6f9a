/*
 * Handles business messages from the superior platform on the subordinate link and decides, per
 * data type, whether to answer on the main channel, forward to the platform or device side through
 * Feign, or update local state. Each handler first calls checkLoseMsgSn. For 2019-protocol
 * platforms, that method stores the latest serial number per platform and data type in SystemCache
 * and sends a retransmission request up the main channel when it sees a gap. In the other
 * direction, downPlatformMsg serves retransmission requests by replaying cached byte arrays.
 * downConnectReq registers the subordinate channel and replies on it directly.
 */
package com.zw.eureka809.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchConnectReq;
import com.zw.common.domain.t809.body.BranchConnectionAck;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.PlatformMsgRetran;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeInfo;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.RegisterAck;
import com.zw.common.domain.t809.body.module.ReportDriverInfo;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.MsgUtil;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.fegin.FeginClient;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import io.netty.channel.Channel;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class T809SlaveLinkMessageHandle {

    @Autowired
    private T809Manager t809Manager;

    @Autowired
    private MsgUtil msgUtil;

    @Autowired
    private FeginClient feginClient;

    @Autowired
    private SystemCache systemCache;

    @Autowired
    private ExchangeManager exchangeManager;


    private static final Logger logger = LoggerFactory.getLogger(T809SlaveLinkMessageHandle.class);


    public void downPlatformMsg(T809Message message, T809PlatformParam platformParam) {
        // This is a direct cast, so the decoder must already have produced an ExchangeInfo. Any
        // other body type throws here, and nothing in this method catches it.
        ExchangeInfo exchangeInfo = (ExchangeInfo) message.getMsgBody();

        // The gap check runs before dispatch, so even a retransmission request is tracked under
        // its own data type.
        this.checkLoseMsgSn(platformParam, exchangeInfo.getDataType(), message.getMsgHead());
        String plateId = platformParam.getId();
        switch (exchangeInfo.getDataType()) {
            // 补发请求：按序号区间从缓存取出已发消息重新上报
            case 37635:
                PlatformMsgRetran platformMsgRetran = JSON.parseObject(JSONObject.toJSONString(exchangeInfo.getData()),
                        PlatformMsgRetran.class);
                // The range is inclusive at both ends. Start 5 and end 7 replay serials 5, 6 and
                // 7, while a start above the end replays nothing.
                for (int i = platformMsgRetran.getStartSerial(); i <= platformMsgRetran.getEndSerial(); i++) {
                    byte[] bytes = systemCache.getPlateDataTypeMsgSn(plateId, platformMsgRetran.getRetranDataType(), i);
                    // Serials absent from the cache are skipped silently, so a replay may be
                    // partial.
                    if (bytes != null) {
                        // Cached bytes are resent as stored, without rebuilding the message.
                        t809Manager.sendMessageToMainChannel(bytes, plateId);
                    }
                }
                break;
            default:
                feginClient.sendMessage(msgUtil.getToPlateMsg(message, plateId));
                break;
        }

    }

    /**
     * t809消息统一处理
     *
     * @param message       消息
     * @param platformParam 平台信息
     */
    public void downExgMsg(T809Message message, T809PlatformParam platformParam) {
        BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(message.getMsgBody()), BranchVehicleInfo.class);
        int type = info.getDataType();
        this.checkLoseMsgSn(platformParam, info.getDataType(), message.getMsgHead());
        // The reply envelope is prepared for every data type but sent only where a branch sets
        // upMessage. It echoes the vehicle number, colour, source data type and serial number so
        // the reply matches its request.
        MainVehicleInfo mainVehicleInfo = new MainVehicleInfo();
        mainVehicleInfo.setVehicleNo(info.getVehicleNo());
        mainVehicleInfo.setVehicleColor(info.getVehicleColor());
        // The length stays 0 even in the branches below that attach data.
        mainVehicleInfo.setDataLength(0);
        mainVehicleInfo.setSourceDataType(info.getDataType());
        mainVehicleInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
        // 上报主链路的应答, 无应答时为空
        T809Message upMessage = null;

        switch (type) {

            // A registration acknowledgement is only logged. upMessage stays null, so nothing is
            // sent.
            case 37377:            //平台注册应答
                RegisterAck ack = JSON.parseObject(JSON.toJSONString(info.getData()), RegisterAck.class);
                StringBuilder builder = new StringBuilder();
                builder.append("T809-{}-{}");
                builder.append("register msgSn:{} status:");
                // Result values outside 0 to 3 leave the status text empty.
                switch (ack.getResult()) {
                    case 0:
                        builder.append("完成注册");
                        break;
                    case 1:
                        builder.append("审核通过，完成注册");
                        break;
                    case 2:
                        builder.append("信息错误，未完成注册");
                        break;
                    case 3:
                        builder.append("审核没通过，未完成注册");
                        break;
                    default:
                        break;
                }
                // The three placeholders take the platform IP, the centre id and the acknowledged
                // serial number, in that order.
                logger.info(builder.toString(), platformParam.getIp(), platformParam.getCenterId(), ack.getSourceMsgSn());
                break;
            case 37381:
                // Replies with data type 4613 and no data, wrapped in outer message id 4608 like
                // every reply in this method.
                mainVehicleInfo.setDataType(4613);
                upMessage = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                break;
            case 37379:
            case 37380:
            case 37384:
            case 37385:
            case 37392:
            case 37393:
                // These data types are passed to the platform side with no reply.
                feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                break;
            case 37382:
                mainVehicleInfo.setDataType(4614);
                // The incoming data is copied unchanged into the 4614 reply.
                mainVehicleInfo.setData(info.getData());
                upMessage = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                break;
            case 37383:
                // The message is forwarded first, then the result is checked. Result 0 marks
                // ExchangeManager active, and any other result removes the entry keyed as vehicle
                // number, a dash and colour, for example "A123-2".
                feginClient.sendMessage(msgUtil.getToPlateMsg(message, platformParam.getId()));
                ExchangeVehicleAck vehicleAck = JSON.parseObject(JSONObject.toJSONString(info.getData()),
                        ExchangeVehicleAck.class);
                if (vehicleAck.getResult() == 0) {
                    exchangeManager.setActive(true);
                } else {
                    exchangeManager.removeExchangeInfo(info.getVehicleNo() + "-" + info.getVehicleColor());
                }
                break;
            case 37386:
                // Defaults to 0, so platforms not on the 2019 protocol always take the
                // cached-driver path.
                int flag = 0;
                if (T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
                    ReportDriverInfo reportDriverInfo = JSONObject.parseObject(JSON.toJSONString(info.getData()),
                            ReportDriverInfo.class);
                    flag = reportDriverInfo.getFlag();
                }
                if (flag == 0) {
                    // Looks up cached driver data by vehicle number alone. If an entry is found,
                    // the reply is answered from the cache with data type 4618. If not, the
                    // request goes to the device.
                    T809DriverInfo t809DriverInfo = T809MsgUpManager.t809DriverInfoMap.get(info.getVehicleNo());
                    if (Objects.nonNull(t809DriverInfo)) {
                        // These setters change the shared cached entry itself, so the source
                        // fields stay on it after this call.
                        t809DriverInfo.setSourceDataType(info.getDataType());
                        t809DriverInfo.setSourceMsgSn(message.getMsgHead().getMsgSN());
                        mainVehicleInfo.setDataType(4618);
                        mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(t809DriverInfo)));
                        upMessage = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                    } else {
                        feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                    }
                } else {
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                }
                break;
            case 37387:
                // Same pattern as the driver case, using the waybill cache and data type 4619.
                ElectronicWaybill electronicWaybill = T809MsgUpManager.electronicWaybillMap.get(info.getVehicleNo());
                if (Objects.nonNull(electronicWaybill)) {
                    electronicWaybill.setSourceDataType(info.getDataType());
                    electronicWaybill.setSourceMsgSn(message.getMsgHead().getMsgSN());
                    mainVehicleInfo.setDataType(4619);
                    mainVehicleInfo.setData(JSON.parseObject(JSON.toJSONString(electronicWaybill)));
                    upMessage = msgUtil.getT809Message(4608, platformParam.getCenterId(), mainVehicleInfo);
                } else {
                    feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                }
                break;
            case 37388:
                feginClient.sendMessage(msgUtil.getToDeviceMessage(message, platformParam.getId()));
                break;
            default:
                // Unlisted data types return here without a reply or a forward.
                return;
        }
        // This is the single place where a prepared reply leaves, on the platform's main channel.
        if (Objects.isNull(upMessage)) {
            return;
        } else {
            t809Manager.sendMessageToMainChannel(upMessage, platformParam.getId());
        }
    }

    public void downConnectReq(T809Message message, Channel channel, T809PlatformParam param) {
        MsgUtil.getDomainNameByChannel(channel);

        BranchConnectReq req = (BranchConnectReq) message.getMsgBody();

        BranchConnectionAck ack = new BranchConnectionAck();
        // The connection acknowledgement always reports result 0.
        ack.setResult(0);
        //检测消息序列
        String platformId = param.getId();
        // The header message id serves as the tracking key here, since a connect request has no
        // data sub-type.
        this.checkLoseMsgSn(param, message.getMsgHead().getMsgID(), message.getMsgHead());
        //返回应答
        t809Manager.branchChannelSuccess(channel, platformId);
        // The reply is written directly on the incoming channel with message id 36866, not sent
        // through the main channel.
        channel.writeAndFlush(msgUtil.getT809Message(36866, param.getCenterId(), ack));
        feginClient.sendMessage(msgUtil.getToPlateMsg(message, param.getId()));
    }

    public void checkLoseMsgSn(T809PlatformParam param, Integer dataType, T809MsgHead msgHead) {
        String plateId = param.getId();
        Integer centerId = param.getCenterId();
        // Tracking happens only for 2019-protocol platforms with a non-null key. Otherwise no
        // serial number is stored or checked.
        if (T809ConstantUtil.get2019ProtocolType(param.getProtocolType()) && !Objects.isNull(dataType)) {

            // For the first message of a platform and data type pair, the serial is stored and no
            // gap is checked.
            JSONObject msgSnJson = systemCache.getDataTypeMaxMsgSnNotSet(plateId, dataType);
            if (Objects.isNull(msgSnJson)) {
                systemCache.setDataTypeMsgSn(plateId, dataType, msgHead.getMsgSN(), msgHead.getTime());
                return;
            }
            Integer oldMsgSn = msgSnJson.getInteger("msgSn");
            // The new serial is stored before the comparison, so it replaces the old one even when
            // it is lower or a gap follows.
            systemCache.setDataTypeMsgSn(plateId, dataType, msgHead.getMsgSN(), msgHead.getTime());
            // For a stored 10, an incoming 11 returns here. An incoming 14 requests serials 11 to
            // 13, a total of 3. Any serial at or below 11 also returns here.
            if (oldMsgSn >= msgHead.getMsgSN() - 1) {
                return;
            }
            ExchangeInfo exchangeInfo = new ExchangeInfo();
            // 补传数据包
            PlatformMsgRetran retran = new PlatformMsgRetran();
            // The time comes from the stored entry of the last serial received before the gap.
            retran.setTime(msgSnJson.getLong("time"));
            retran.setRetranDataType(dataType);
            retran.setSerialTotal(msgHead.getMsgSN() - 1 - oldMsgSn);
            retran.setStartSerial(oldMsgSn + 1);
            retran.setEndSerial(msgHead.getMsgSN() - 1);


            // The request uses data type 4867 inside outer message id 4864, with a fixed body
            // length of 19.
            exchangeInfo.setDataType(4867);
            exchangeInfo.setDataLength(19L);
            exchangeInfo.setData(JSON.parseObject(JSON.toJSONString(retran)));
            T809Message t809Message = msgUtil.getT809Message(4864, centerId, exchangeInfo);
            t809Manager.sendMessageToMainChannel(t809Message, plateId);
        }
    }

    public void downCtrlMsg(T809Message t809Message, T809PlatformParam platformParam) {
        try {
            BranchVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), BranchVehicleInfo.class);
            this.checkLoseMsgSn(platformParam, info.getDataType(), t809Message.getMsgHead());
            // Every data type is forwarded to the device after the gap check. Any exception is
            // logged and not rethrown.
            feginClient.sendMessage(msgUtil.getToDeviceMessage(t809Message, platformParam.getId()));
        } catch (Exception ex) {
            logger.error("T809-车辆监管交互消息-异常:{}", ex.getMessage(), ex);
        }
    }
}
