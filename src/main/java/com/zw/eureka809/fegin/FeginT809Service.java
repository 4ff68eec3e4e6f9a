/*
 * Receives platform instructions as a JSON string by HTTP POST at /receivef3/message, looks up the
 * target platform's 809 configuration, and routes the payload by message id. Lifecycle ids start
 * or stop the server or main link through T809Manager, or invalidate a branch channel through
 * ChannelManager. Most other ids forward one T809Message, or a list for id 81920, to the
 * platform's main channel. Some bodies are rebuilt as MainVehicleInfo to carry the source type and
 * sequence number. Id 4608 goes to downExgMsg, which routes on the body's data type and also
 * updates ExchangeManager and the static caches in T809MsgUpManager.
 */
package com.zw.eureka809.fegin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.message.Message;
import com.zw.common.domain.message.MsgDesc;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809MsgHead;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.AgingPwdUpData;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.utils.T809ConstantUtil;
import com.zw.eureka809.manager.ChannelManager;
import com.zw.eureka809.manager.ExchangeManager;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.manager.T809MsgUpManager;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/receivef3")
public class FeginT809Service {
    Logger log = LoggerFactory.getLogger(FeginT809Service.class);

    @Autowired
    private T809Manager t809Manager;
    @Autowired
    private ExchangeManager exchangeManager;
    @Autowired
    private ChannelManager channelManager;

    @RequestMapping(value = "/message", method = RequestMethod.POST)
    public String revMessage(@RequestParam("msg") String msg) {
        // Parsing happens outside the try, so a malformed msg string throws out of the handler
        // instead of being logged.
        Message message = JSON.parseObject(msg, Message.class);
        try {
            MsgDesc desc = message.getDesc();
            Integer msgId = desc.getMsgID();
            T809Message t809Message = null;
            List<T809Message> t809MessageList = null;
            log.info("接收平台指令信息:{}", message);
            // An unknown platform id is only logged; the caller still gets success and nothing is
            // sent.
            T809PlatformParam platformParam = t809Manager.getT809PlatformParamByPlateId(desc.getT809PlatId());
            if (Objects.isNull(platformParam)) {
                log.error("未找到发送消息809-[{}]的配置信息", desc.getT809PlatId());
                return "success";
            }
            // 81920 为多条消息的组包，其余为单条消息
            if (msgId == 81920) {
                // List entries keep whatever heads they carry; server IP and center id are filled
                // in only on the single-message path below.
                t809MessageList = JSONArray.parseArray(JSON.toJSONString(message.getData()), T809Message.class);
            } else {
                // Every id other than 81920 must carry data with a message head. Otherwise the
                // exception is caught here and the switch never runs, even for the lifecycle ids.
                t809Message = JSON.parseObject(JSON.toJSONString(message.getData()), T809Message.class);
                // Before any case runs, the head's server IP and GNSS center id are overwritten
                // from the platform configuration.
                t809Message.getMsgHead().setServerIp(platformParam.getIp());
                t809Message.getMsgHead().setMsgGNSSCenterId(platformParam.getCenterId());
            }

            switch (msgId) {
                // These lifecycle ids act on the platform id from the descriptor and never use the
                // parsed message.
                case 3075:
                    t809Manager.startT809Server(desc.getT809PlatId());
                    break;
                case 3331:
                    t809Manager.closeT809Server(desc.getT809PlatId());
                    break;
                case 4097:
                    t809Manager.startT809Main(desc.getT809PlatId());
                    break;
                case 4099:
                    t809Manager.stopT809Main(desc.getT809PlatId());
                    break;
                case 4104:
                    channelManager.invalidateBranchChannel(desc.getT809PlatId(), 2);
                    break;
                case 4608:
                    this.downExgMsg(t809Message, t809Message.getMsgHead(), desc, platformParam);
                    break;
                // These ids are forwarded unchanged apart from the head fields set above.
                case 4864:
                case 5120:
                case 5632:
                case 5889:
                case 7168:
                case 34310:
                    t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                    break;
                case 5376:
                case 6144:
                case 6146:
                case 6400:
                case 6656:
                case 6912:
                    // The body is re-parsed as MainVehicleInfo so that the descriptor's source
                    // data type and sequence number travel with it. A missing sequence number
                    // becomes 0.
                    MainVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
                    info.setSourceDataType(desc.getSourceDataType());
                    info.setSourceMsgSn(desc.getSourceMsgSn() == null ? 0 : desc.getSourceMsgSn());
                    t809Message.setMsgBody(info);
                    t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                    break;
                case 5888:
                    AgingPwdUpData agingPwdUpData = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), AgingPwdUpData.class);
                    // The new authorize codes are stored on the live platform's parameters before
                    // the message is forwarded.
                    t809Manager.getT809PlatFormByPlatId(desc.getT809PlatId()).getPlatformParam().setAuthorizeCode1(agingPwdUpData.getAuthorizeCode1());
                    t809Manager.getT809PlatFormByPlatId(desc.getT809PlatId()).getPlatformParam().setAuthorizeCode2(agingPwdUpData.getAuthorizeCode2());
                    t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                    break;
                case 81920:
                    // Each message in the list goes to the same platform's main channel, one at a
                    // time and in list order.
                    for (T809Message temp : t809MessageList) {
                        t809Manager.sendMessageToMainChannel(temp, platformParam.getId());
                    }
                    break;
                // Unrecognised ids are dropped, and the caller still gets success.
                default:
                    break;
            }
        } catch (Exception e) {
            log.error("接收平台指令异常:{}", e.getMessage(), e);
        }
        return "success";
    }

    private void downExgMsg(T809Message t809Message, T809MsgHead head, MsgDesc desc, T809PlatformParam platformParam) throws InterruptedException {
        // Re-parses the body only to read its data type, which picks the sub-case. The ids in the
        // first group are forwarded as they are.
        MainVehicleInfo info = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        int type = info.getDataType();
        switch (type) {
            case 4609:
            case 4613:
            case 4614:
            case 4672:
            case 4673:
            case 4674:
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                break;
            case 4611:
                // A history-location request is not forwarded; it is queued for this platform
                // instead.
                t809Manager.toQueueT809UpExgMsgHistoryLocation(desc.getT809PlatId());
                break;
            case 4615:
                // The vehicle is registered with ExchangeManager and the manager is switched
                // active before the request is forwarded.
                exchangeManager.addExchangeInfo(info);
                exchangeManager.setActive(true);//全选关注
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                break;
            case 4616:
            case 4617:
                // The removal key is the vehicle number and colour joined by a hyphen, e.g. number
                // A1 with colour 2 gives "A1-2".
                exchangeManager.removeExchangeInfo(info.getVehicleNo() + "-" + info.getVehicleColor());
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                break;
            case 4618:
            case 4620://上传车辆信息请求
                // Driver info is cached by vehicle number, so a later request for the same vehicle
                // replaces it. The declared data length is 256, or 264 when get2019ProtocolType
                // accepts the platform's protocol type.
                T809MsgUpManager.t809DriverInfoMap.put(info.getVehicleNo(), JSON.parseObject(JSONObject.toJSONString(info.getData()), T809DriverInfo.class));
                info.setDataLength(256);
                if (T809ConstantUtil.get2019ProtocolType(platformParam.getProtocolType())) {
                    info.setDataLength(264);
                }
                info.setSourceDataType(desc.getSourceDataType());
                info.setSourceMsgSn(desc.getSourceMsgSn());
                t809Message.setMsgBody(info);
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                break;
            case 4619:
            case 4621:
                ElectronicWaybill electronicWaybill = JSON.parseObject(JSONObject.toJSONString(info.getData()), ElectronicWaybill.class);
                // The waybill is cached by vehicle number. The data length is the waybill length
                // plus 4, e.g. 100 gives 104.
                T809MsgUpManager.electronicWaybillMap.put(info.getVehicleNo(), electronicWaybill);
                info.setDataLength(electronicWaybill.getEwaybillLength() + 4);
                info.setSourceDataType(desc.getSourceDataType());
                info.setSourceMsgSn(desc.getSourceMsgSn());
                t809Message.setMsgBody(info);
                t809Manager.sendMessageToMainChannel(t809Message, platformParam.getId());
                break;
            // Any other data type is ignored.
            default:
                break;
        }
    }
}
