/*
 * Encodes one upstream vehicle message body into a Netty ByteBuf for a T809 platform link. The
 * constructor turns the incoming message body into a MainVehicleInfo through a JSON round trip.
 * toBody then writes the plate, a color byte, a 2-byte data type and a 4-byte length, followed by
 * the module block. setModule picks the module layout from the data type and converts the shared
 * module field to the matching body class through another JSON round trip; several layouts also
 * branch on the platform's protocol type. Helpers such as setGps, writeFiles and the warning
 * writers append to the buffer they are given, and the temporary buffers they create are released
 * once their bytes are copied.
 */
package com.zw.eureka809.protocol.coder.encode.body;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zw.common.domain.t808.adas.WarningInfo;
import com.zw.common.domain.t809.T809Message;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.MainVehicleInfo;
import com.zw.common.domain.t809.body.module.DownLoadMsgControlAck;
import com.zw.common.domain.t809.body.module.DownLoadMsgEndInform;
import com.zw.common.domain.t809.body.module.DownLoadMsgProgressInform;
import com.zw.common.domain.t809.body.module.DownLoadMsgStartUpAck;
import com.zw.common.domain.t809.body.module.ElectronicWaybill;
import com.zw.common.domain.t809.body.module.ExchangeVehicleReq;
import com.zw.common.domain.t809.body.module.FaceCheckAuto;
import com.zw.common.domain.t809.body.module.FacePhotoAuto;
import com.zw.common.domain.t809.body.module.FileList;
import com.zw.common.domain.t809.body.module.FileListMsg;
import com.zw.common.domain.t809.body.module.PlayBackMsgControlAck;
import com.zw.common.domain.t809.body.module.PlayBackMsgStartUpAck;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.RealVideoEndAck;
import com.zw.common.domain.t809.body.module.RealVideoFileListReqAck;
import com.zw.common.domain.t809.body.module.RealVideoStartUpAck;
import com.zw.common.domain.t809.body.module.SafetyTerminal;
import com.zw.common.domain.t809.body.module.SupervisionAck;
import com.zw.common.domain.t809.body.module.T809DriverInfo;
import com.zw.common.domain.t809.body.module.T809GpsInfo;
import com.zw.common.domain.t809.body.module.TakePhotosAck;
import com.zw.common.domain.t809.body.module.UpInfo;
import com.zw.common.domain.t809.body.module.UpRegister;
import com.zw.common.domain.t809.body.module.UpTravelAck;
import com.zw.common.domain.t809.body.module.UpVehicleAck;
import com.zw.common.domain.t809.body.module.UpWarn;
import com.zw.common.domain.t809.body.module.VehicleFatigueThresholdReq;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.domain.t809.body.module.VehicleSpeedingThresholdReq;
import com.zw.common.domain.t809.body.module.WarnMsgFileInfo;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistAck;
import com.zw.common.domain.t809.body.module.WarnMsgPreventionInfo;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsAck;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsInfo;
import com.zw.common.utils.CoderUtil;
import com.zw.common.utils.StringUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.component.SystemCache;
import com.zw.eureka809.manager.T809Manager;
import com.zw.eureka809.protocol.coder.encode.T809EnCodeMsg;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the state of one message: toBody assigns module before calling setModule, and every helper
 * reads module and t809PlatformParam from these fields rather than taking them as arguments.
 */
public class EnMainVehicleInfo extends T809EnCodeMsg {

    private static final Logger logger = LoggerFactory.getLogger(EnMainVehicleInfo.class);

    /**
     * Typed view of the message body, built in the constructor; its vehicle number, color, data
     * type and data drive everything toBody writes.
     */
    private MainVehicleInfo mainVehicleInfo;
    /**
     * Raw data object of the body, assigned in toBody; each branch serializes it to JSON and
     * parses it back into the class its data type needs, so it may hold a map or any bean fastjson
     * can serialize.
     */
    private Object module;
    /**
     * Platform settings: the protocol type selects the color mapping and the per-protocol layouts,
     * the platform id is written into some blocks, and the id keys the location counter.
     */
    private T809PlatformParam t809PlatformParam;

    /**
     * Only the head of the message goes to the superclass; the body comes from msgBody.
     */
    public EnMainVehicleInfo(T809Message t809Message, T809Manager t809Manager, T809PlatformParam t809PlatformParam) {
        super(t809Message.getMsgHead(), t809Manager);
        this.t809PlatformParam = t809PlatformParam;
        // Serializing msgBody and parsing it back converts whatever object or map it holds into a
        // MainVehicleInfo, matching fields by their JSON names.
        this.mainVehicleInfo = JSON.parseObject(JSON.toJSONString(t809Message.getMsgBody()), MainVehicleInfo.class);
        logger.debug("T809消息数据:" + JSON.toJSONString(t809Message));
    }

    /**
     * Layout: plate bytes, one color byte, 2-byte data type, 4-byte module length, then the
     * module. For data type 5377 with result 1, everything after the color byte is 15 01, then 00
     * 00 00 01, then 01: the type, a length of 1, and the single result byte.
     */
    @Override
    public ByteBuf toBody() {
        ByteBuf body = Unpooled.buffer();
        body.writeBytes(CoderUtil.GBKVehicleNoToBytes(mainVehicleInfo.getVehicleNo()));
        // An empty or null plate gets color byte 0; otherwise VehicleColorUtil maps the platform
        // color according to the protocol type.
        if (StringUtils.isNotEmpty(mainVehicleInfo.getVehicleNo())) {
            body.writeByte(VehicleColorUtil.platColorToT809Color(t809PlatformParam.getProtocolType(),mainVehicleInfo.getVehicleColor()));
        } else {
            body.writeByte(0);
        }

        // The same data type later selects the module layout in setModule.
        body.writeShort(mainVehicleInfo.getDataType());

        // setModule and its helpers read the module from this field.
        module = mainVehicleInfo.getData();

        // The module is built in its own buffer first because its length has to precede it in
        // body.
        ByteBuf moduleBody = Unpooled.buffer();

        try {
            setModule(moduleBody);

            // writerIndex equals the number of module bytes because nothing is read from
            // moduleBody. When module is null or the data type has no branch, 0 is written and no
            // module bytes follow.
            body.writeInt(moduleBody.writerIndex());
            body.writeBytes(moduleBody);
        } catch (RuntimeException e) {
            // body is returned to the caller unreleased only when the module was written.
            ReferenceCountUtil.release(body);
            throw e;
        } finally {
            // Released after its bytes are copied into body, or when setModule throws.
            ReferenceCountUtil.release(moduleBody);
        }

        // The caller owns the returned buffer and is responsible for releasing it.
        return body;
    }

    /**
     * Appends the module for the current data type; a null module or an unlisted data type leaves
     * the buffer empty. If a getter returns a null wrapper that a write unboxes, a
     * NullPointerException follows, and toBody then releases both buffers and rethrows.
     */
    private void setModule(ByteBuf body) {
        if (module == null) {
            return;
        }
        switch (mainVehicleInfo.getDataType()) {
            // 设备注册
            case 4609:
                // Fixed widths of 11, 11, 20, 7 and 12 make a 61-byte block. The platform id comes
                // from the platform settings, not from the module.
                UpRegister register = JSON.parseObject(JSONObject.toJSONString(module), UpRegister.class);
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getProducerId(), 11));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalModelType(), 20));
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(register.getTerminalId(), 7));
                // The SIM code first passes through StringUtil.getStringByLen with 12 and is then
                // written as a 12-byte GBK field.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(StringUtil.getStringByLen(register.getTerminalSimcode(),
                        12), 12));
                break;

            // 定位信息
            case 4610:
                T809GpsInfo t809GpsInfo = JSON.parseObject(JSONObject.toJSONString(module), T809GpsInfo.class);
                // Uses the 36-byte position layout written by setGps.
                setGps(t809GpsInfo.getGps(), body);

                // Counts one location per encoded position, keyed by the platform id.
                SystemCache.addLocationCount(t809PlatformParam.getId());

                break;

            // 补传定位信息
            case 4611:
                ReGpsInfo gpsInfo = JSON.parseObject(JSONObject.toJSONString(module), ReGpsInfo.class);

                // The count byte comes from getGnssCnt, not from the list, so it must equal the
                // number of entries for the block to parse. Three positions give 1 + 3 × 36 = 109
                // bytes and add 3 to the location count.
                body.writeByte(gpsInfo.getGnssCnt());

                List<VehicleGps> gpsList = gpsInfo.getGpsList();

                // A null list throws NullPointerException here, which toBody catches and rethrows
                // after releasing the buffers.
                for (VehicleGps gps : gpsList) {
                    setGps(gps, body);

                    SystemCache.addLocationCount(t809PlatformParam.getId());
                }
                break;
            // Both data types share a 16-byte layout of two 8-byte times.
            case 4615:
            case 4617:
                ExchangeVehicleReq exchangeVehicleReq =
                        JSON.parseObject(JSONObject.toJSONString(module), ExchangeVehicleReq.class);

                body.writeLong(exchangeVehicleReq.getStartTime());
                body.writeLong(exchangeVehicleReq.getEndTime());
                break;

            // 主动上报驾驶员身份识别信息
            case 4618:
            case 4620:
                // Fixed GBK widths of 16, 20, 40 and 200 make a 276-byte block with no length
                // prefixes.
                T809DriverInfo driverInfo = JSON.parseObject(JSONObject.toJSONString(module), T809DriverInfo.class);

                body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverName(), 16));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getDriverId(), 20));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getLicence(), 40));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(driverInfo.getOrgName(), 200));
                break;

            // 报告电子运单
            case 4619:
            case 4621:
                ElectronicWaybill electronicWaybill =
                        JSON.parseObject(JSONObject.toJSONString(module), ElectronicWaybill.class);

                // Unlike the fixed-width fields elsewhere, the waybill text has variable length
                // and carries a 4-byte length prefix; empty text yields only 00 00 00 00.
                byte[] ew = CoderUtil.GBKStringToBytes(electronicWaybill.getEwaybillInfo());
                // 数据长度
                body.writeInt(ew.length);

                if (ew.length > 0) {
                    body.writeBytes(ew);
                }
                break;

            // 安全协议终端信息
            case 4672:
                // The widths sum to 220 bytes when the protocol type is 2302 and 210 bytes
                // otherwise; the only difference is the terminal id width, 30 versus 20.
                SafetyTerminal safetyTerminal = JSON.parseObject(JSONObject.toJSONString(module),
                        SafetyTerminal.class);

                // As in 4609, the platform id comes from the settings rather than the module.
                body.writeBytes(CoderUtil.ASCIIToBytesByLen(t809PlatformParam.getPlatformId(), 11));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getProducer(), 50));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalModel(), 30));
                if (t809PlatformParam.getProtocolType().intValue() == 2302) {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalId(), 30));
                } else {
                    body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTerminalId(), 20));
                }
                // A missing install time falls back to the current epoch seconds minus 5000.
                body.writeLong(safetyTerminal.getInstallTime() == null ? System.currentTimeMillis() / 1000 - 5000L :
                        safetyTerminal.getInstallTime().longValue());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getInstallCompany(), 50));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getContacts(), 20));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(safetyTerminal.getTelephone(), 20));
                // A null compliance value is written as 1.
                body.writeByte(safetyTerminal.getComplianceRequirements() == null ? 1 :
                        safetyTerminal.getComplianceRequirements().intValue());

                break;

            // 人脸照片上报
            case 4673:
            case 4674:
                FacePhotoAuto facePhotoAuto = JSON.parseObject(JSONObject.toJSONString(module), FacePhotoAuto.class);
                // The driver name carries a one-byte length, so it must fit in 255 GBK bytes.
                byte[] driver = CoderUtil.GBKStringToBytes(facePhotoAuto.getDriver());
                body.writeByte(driver.length);
                body.writeBytes(driver);
                byte[] driverNo = CoderUtil.GBKStringToBytes(facePhotoAuto.getDriverNo());
                body.writeBytes(driverNo);
                // The photo length comes from the array itself as 4 bytes and precedes the photo
                // type byte; the photo bytes come last.
                body.writeInt(facePhotoAuto.getPhotos().length);
                body.writeByte(facePhotoAuto.getPhotoType());
                body.writeBytes(facePhotoAuto.getPhotos());
                break;

            case 5121:
                // 5 bytes: a 4-byte supervision id and one result byte.
                SupervisionAck supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);

                body.writeInt(supervisionAck.getSupervisionId());
                body.writeByte(supervisionAck.getResult());
                break;

            // 终端报警信息上报
            case 5122:
                warnMsgAdptInfo(body);
                break;
            // 车辆报警信息处理结果上报
            case 5123:
                warnMsgAdptTodoInfo(body);
                break;
            // 车辆报警文件名信息上报
            case 5124:
            // Both data types share one writer whose layout depends on the protocol type.
            case 5127:
                warnMsgFilelistAck(body);
                break;

            // 车辆报警证据信息上报
            case 5125:
                warnMsgCheckAck(body);
                break;

            // 车辆报警信息统计结果上报
            case 5126:
                WarnMsgStaticsAck warnMsgStaticsAck =
                        JSON.parseObject(JSONObject.toJSONString(module), WarnMsgStaticsAck.class);
                // No count is written, only 6-byte pairs of a 2-byte warn type and a 4-byte total.
                // A null or empty list leaves the module empty, so toBody writes length 0; two
                // entries give 12 bytes.
                if (warnMsgStaticsAck.getList() != null && warnMsgStaticsAck.getList().size() > 0) {
                    for (WarnMsgStaticsInfo warnMsgStaticsInfo : warnMsgStaticsAck.getList()) {
                        body.writeShort(warnMsgStaticsInfo.getWarnType());
                        body.writeInt(warnMsgStaticsInfo.getStatics());
                    }
                }
                break;
            // 驾驶员人脸信息上报
            case 5128:
                FaceCheckAuto faceCheckAuto = JSON.parseObject(JSONObject.toJSONString(module), FaceCheckAuto.class);
                body.writeByte(faceCheckAuto.getResult());
                body.writeByte(faceCheckAuto.getThreshold());
                body.writeShort(faceCheckAuto.getSimilarity());
                body.writeByte(faceCheckAuto.getCompareType());
                // position is written as raw bytes, at whatever length the module holds.
                body.writeBytes(faceCheckAuto.getPosition());
                body.writeByte(faceCheckAuto.getPhotoType());

                // getResult is compared with equals, so only a boxed 0 or 1 appends the photo with
                // its 4-byte length. Any other result writes a zero length and no photo; result 2,
                // for example, ends the block with 00 00 00 00.
                if (faceCheckAuto.getResult().equals(0) || faceCheckAuto.getResult().equals(1)) {
                    body.writeInt(faceCheckAuto.getPhoto().length);
                    body.writeBytes(faceCheckAuto.getPhoto());
                } else {
                    body.writeInt(0);
                }
                break;

            // 车辆应答
            case 5377:
            case 5381:
                // One result byte for both data types.
                UpVehicleAck upVehicleAck = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                body.writeByte(upVehicleAck.getResult());
                break;

            case 5378:
                TakePhotosAck takePhotosAck = JSON.parseObject(JSONObject.toJSONString(module), TakePhotosAck.class);
                // Layout: flag byte, 36-byte position, lens byte, 4-byte length, size byte, type
                // byte, then the photo. The length comes from getPhotoLen rather than from the
                // photo array, so the two must agree.
                body.writeByte(takePhotosAck.getPhotoRspFlag());
                setGps(takePhotosAck.getGnssData(), body);
                body.writeByte(takePhotosAck.getLensId());
                body.writeInt(takePhotosAck.getPhotoLen());
                body.writeByte(takePhotosAck.getSizeType());
                body.writeByte(takePhotosAck.getType());
                body.writeBytes(takePhotosAck.getPhoto());
                break;

            case 5379:
                UpVehicleAck upVehicleAck1 = JSON.parseObject(JSONObject.toJSONString(module), UpVehicleAck.class);
                // Same class as 5377, but the result is preceded by the 4-byte msgID.
                body.writeInt(upVehicleAck1.getMsgID().intValue());
                body.writeByte(upVehicleAck1.getResult());
                break;
            // 车辆应答
            case 5380:
                UpTravelAck upTravelAck = JSON.parseObject(JSONObject.toJSONString(module), UpTravelAck.class);
                body.writeByte(upTravelAck.getCommandType());
                // Missing travel data is encoded as a 4-byte zero length with no bytes after it.
                if (Objects.nonNull(upTravelAck.getTraveldataInfo())) {
                    body.writeInt(upTravelAck.getTraveldataInfo().length);
                    body.writeBytes(upTravelAck.getTraveldataInfo());
                } else {
                    body.writeInt(0);
                }
                break;

            // 静态信息同步
            case 5633:
            case 5634:
            case 5637:
            case 5638:
            case 5639:
                // These data types pass the prepared bytes through unchanged; the info log turns
                // them back into a string with CoderUtil.getStringByBytes.
                UpInfo upInfo = JSON.parseObject(JSONObject.toJSONString(module), UpInfo.class);
                logger.info("静态信息同步：{}",CoderUtil.getStringByBytes(upInfo.getBytes()));
                body.writeBytes(upInfo.getBytes());
                break;

            // 应答车辆超速报警阈值设置
            case 5635:
                // 12 bytes: two shorts and an 8-byte set time.
                VehicleSpeedingThresholdReq vehicleSpeedingThresholdReq = JSON.parseObject(JSON.toJSONString(module), VehicleSpeedingThresholdReq.class);
                body.writeShort(vehicleSpeedingThresholdReq.getMaxSpeed());
                body.writeShort(vehicleSpeedingThresholdReq.getDuration());
                body.writeLong(vehicleSpeedingThresholdReq.getSetTime());
                break;

            //   应答车辆疲劳驾驶阈值设置
            case 5636:
                // 14 bytes: three shorts and an 8-byte set time.
                VehicleFatigueThresholdReq vehicleFatigueThresholdReq = JSON.parseObject(JSON.toJSONString(module), VehicleFatigueThresholdReq.class);
                body.writeShort(vehicleFatigueThresholdReq.getMaxSpeed());
                body.writeShort(vehicleFatigueThresholdReq.getDuration());
                body.writeShort(vehicleFatigueThresholdReq.getMinRest());
                body.writeLong(vehicleFatigueThresholdReq.getSetTime());
                break;


            // 视频实时传输链接地址应答
            case 6145:
                RealVideoStartUpAck realVideoStartUpAck =
                        JSON.parseObject(JSONObject.toJSONString(module), RealVideoStartUpAck.class);

                // 35 bytes: result, a 32-byte server address, and a 2-byte port.
                body.writeByte(realVideoStartUpAck.getResult());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(realVideoStartUpAck.getServerIp(), 32));
                body.writeShort(realVideoStartUpAck.getServerPort());
                break;

            // 关闭音视频传输应答
            case 6146:
                RealVideoEndAck realVideoEndAck =
                        JSON.parseObject(JSONObject.toJSONString(module), RealVideoEndAck.class);
                body.writeByte(realVideoEndAck.getResult());
                break;

            // 报告服务器文件列表
            case 6401:
                FileListMsg fileListMsg = JSON.parseObject(JSONObject.toJSONString(module), FileListMsg.class);
                // writeFiles writes a 4-byte count and 32 bytes per file.
                writeFiles(body, fileListMsg.getFileList());
                break;

            // 实时音视频资源列表应答
            case 6402:
                RealVideoFileListReqAck realVideoFileListReqAck =
                        JSON.parseObject(JSONObject.toJSONString(module), RealVideoFileListReqAck.class);
                // One result byte precedes the same file list block used by 6401.
                body.writeByte(realVideoFileListReqAck.getResult());
                writeFiles(body, realVideoFileListReqAck.getFileList());
                break;

            // 上报历史视频回放拉取回复信息
            case 6657:
                PlayBackMsgStartUpAck playBackMsgStartUpAck =
                        JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgStartUpAck.class);
                // Also 35 bytes, as in 6145, but here the result byte comes last, after the
                // address and port.
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(playBackMsgStartUpAck.getServerIp(), 32));
                body.writeShort(playBackMsgStartUpAck.getServerPort());
                body.writeByte(playBackMsgStartUpAck.getResult());
                break;

            // 历史视频回放控制消息回复
            case 6658:
                PlayBackMsgControlAck playBackMsgControlAck =
                        JSON.parseObject(JSONObject.toJSONString(module), PlayBackMsgControlAck.class);
                body.writeByte(playBackMsgControlAck.getResult());
                break;

            // 应答历史视频文件下载请求
            case 6913:
                DownLoadMsgStartUpAck downLoadMsgStartUpAck =
                        JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgStartUpAck.class);
                // 3 bytes: result and a 2-byte session id.
                body.writeByte(downLoadMsgStartUpAck.getResult());
                body.writeShort(downLoadMsgStartUpAck.getSessionId());
                break;

            // 历史影像下载完成通知
            case 6914:
                DownLoadMsgEndInform downLoadMsgEndInform =
                        JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgEndInform.class);
                // Widths of 1, 2, 32, 2, 49, 22 and 200 give a 308-byte block.
                body.writeByte(downLoadMsgEndInform.getResult());
                body.writeShort(downLoadMsgEndInform.getSessionId());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getServerIp(), 32));
                body.writeShort(downLoadMsgEndInform.getTcpPort());
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getUserName(), 49));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getPassword(), 22));
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(downLoadMsgEndInform.getFilePath(), 200));
                break;

            // 回复视频下载过程控制消息
            case 6915:
                DownLoadMsgControlAck downLoadMsgControlAck =
                        JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgControlAck.class);
                body.writeByte(downLoadMsgControlAck.getResult());
                break;

            // 报告历史视频下载过程通知消息
            case 6916:
                DownLoadMsgProgressInform downLoadMsgProgressInform =
                        JSON.parseObject(JSONObject.toJSONString(module), DownLoadMsgProgressInform.class);
                // 3 bytes: a 2-byte percent, then a one-byte session id, whereas 6913 gives the
                // session id 2 bytes.
                body.writeShort(downLoadMsgProgressInform.getPercent());
                body.writeByte(downLoadMsgProgressInform.getSessionId());
                break;

            // Unlisted data types leave the module empty.
            default:
                break;
        }
    }

    /**
     * Writes the source, 2-byte type and 8-byte time, then an alarm id encoded by protocol type:
     * BCD with length argument 16 for 2001, 32 GBK bytes for 1001, 2301 and 2302, and nothing for
     * any other type. The rest is shared: driver and driver number, each with a one-byte length,
     * then level, longitude, latitude, altitude, vec1, vec2, status, direction, and the info text
     * with a 2-byte length.
     */
    private void warnMsgCheckAck(ByteBuf body) {
        UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);

        body.writeByte(upWarn.getWarnSrc());
        body.writeShort(upWarn.getWarnType());
        body.writeLong(upWarn.getWarnTime());
        switch (t809PlatformParam.getProtocolType()) {
            case 2001:
                body.writeBytes(CoderUtil.stringToBcd(upWarn.getAlarmId(), 16));
                break;
            case 1001:
            case 2301:
            case 2302:
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getAlarmId(), 32));
                break;
            default:
                break;
        }

        byte[] driver = CoderUtil.GBKStringToBytes(upWarn.getDriver());
        // Each one-byte length limits its field to 255 GBK bytes.
        body.writeByte(driver.length);
        body.writeBytes(driver);
        byte[] driverNo = CoderUtil.GBKStringToBytes(upWarn.getDriverNo());
        body.writeByte(driverNo.length);

        body.writeBytes(driverNo);
        body.writeByte(upWarn.getLevel());
        body.writeInt(upWarn.getLon());
        body.writeInt(upWarn.getLat());
        body.writeShort(upWarn.getAltitude());
        body.writeShort(upWarn.getVec1());
        body.writeShort(upWarn.getVec2());
        body.writeByte(upWarn.getStatus());
        body.writeShort(upWarn.getDirection());

        byte[] infoContent = CoderUtil.GBKStringToBytes(upWarn.getInfoContent());
        // The 2-byte length limits the text to 65535 GBK bytes.
        body.writeShort(infoContent.length);
        body.writeBytes(infoContent);
    }

    /**
     * Protocol type 7 switches to the layout of uploadAdasAlarm and returns before module is
     * parsed as WarnMsgFilelistAck. For 2001 only the info id is written. For 1001, 2301 and 2302
     * the info id is followed by server, port, user name and password. Other types write no
     * header, and the file list follows in every case except 7.
     */
    private void warnMsgFilelistAck(ByteBuf body) {
        Integer protocolType = t809PlatformParam.getProtocolType();
        if(protocolType.intValue() == 7){
            uploadAdasAlarm(body);
            return;
        }
        WarnMsgFilelistAck msg =
                JSON.parseObject(JSONObject.toJSONString(module), WarnMsgFilelistAck.class);
        switch (protocolType) {
            case 2001:
                body.writeBytes(CoderUtil.stringToBcd(msg.getInfoId(), 16));
                break;
            case 1001:
            case 2301:
            case 2302:
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(msg.getInfoId(), 32));

                byte[] server = CoderUtil.GBKStringToBytes(msg.getServer());
                // Server, user name and password each carry a one-byte length prefix; a 12-byte
                // server name, for example, is 0C followed by its 12 bytes.
                body.writeByte(server.length);
                body.writeBytes(server);
                body.writeShort(msg.getPort());

                byte[] userName = CoderUtil.GBKStringToBytes(msg.getUserName());
                body.writeByte(userName.length);
                body.writeBytes(userName);

                byte[] password = CoderUtil.GBKStringToBytes(msg.getPassword());
                body.writeByte(password.length);
                body.writeBytes(password);

                break;
            default:
                break;
        }

        // The count byte comes from getFileCount rather than from the list size, and a null or
        // empty list writes the count with no entries. Each entry is a name with a one-byte
        // length, a type byte, a 4-byte size, and a URL with a one-byte length.
        body.writeByte(msg.getFileCount());
        if (msg.getFileInfos() != null && msg.getFileInfos().size() > 0) {
            for (WarnMsgFileInfo fileInfo : msg.getFileInfos()) {

                byte[] fileName = CoderUtil.GBKStringToBytes(fileInfo.getFileName());
                body.writeByte(fileName.length);
                body.writeBytes(fileName);

                body.writeByte(fileInfo.getFileType());
                body.writeInt(fileInfo.getFileSize());

                byte[] fileUrl = CoderUtil.GBKStringToBytes(fileInfo.getFileUrl());
                body.writeByte(fileUrl.length);
                body.writeBytes(fileUrl);
            }
        }
    }

    /**
     * The warning's infoContent string holds a JSON object, which is parsed into
     * WarnMsgPreventionInfo. Source and type come from UpWarn, latitude and longitude also come
     * from UpWarn, and the remaining fields come from the parsed object.
     */
    private void uploadAdasAlarm(ByteBuf body) {
        UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
        WarnMsgPreventionInfo adasAlarm = JSON.parseObject(upWarn.getInfoContent(), WarnMsgPreventionInfo.class);

        body.writeByte(upWarn.getWarnSrc());
        int warnType = upWarn.getWarnType();
        body.writeShort(warnType);
        body.writeByte(47);
        // The cast to int keeps only the low 32 bits of warnId.
        body.writeInt((int) adasAlarm.getWarnId());
        body.writeByte(adasAlarm.getSignStatus());
        body.writeByte(adasAlarm.getAlarmEvent());
        body.writeByte(adasAlarm.getLevel());

        // Both branches add 5 bytes, so the fields after them sit at the same offset. Type 101
        // writes the fatigue level plus a zero int; any other type writes five one-byte road and
        // vehicle fields.
        if(warnType == 101){
            body.writeByte(adasAlarm.getFatigueLevel());
            body.writeInt(0);
        }else {
            body.writeByte(adasAlarm.getFrontVehicleSpeed());
            body.writeByte(adasAlarm.getFrontVehicleDistance());
            body.writeByte(adasAlarm.getDeviationType());
            body.writeByte(adasAlarm.getRoadMarkings());
            body.writeByte(adasAlarm.getRoadMarkingsData());
        }
        body.writeByte(adasAlarm.getGpsSpeed());
        body.writeShort(adasAlarm.getAltitude());
        // In this layout latitude is written before longitude.
        body.writeInt(upWarn.getLat());
        body.writeInt(upWarn.getLon());
        byte[] time = CoderUtil.stringToBcd(adasAlarm.getTime());
        body.writeBytes(time);

        // Vehicle status is written as a 2-byte value, and the device number takes 7 bytes via
        // asciiPreBytesByLen.
        body.writeShort((int) adasAlarm.getVehicleStatus());
        body.writeBytes(CoderUtil.asciiPreBytesByLen(adasAlarm.getDeviceNumber(), 7));

        body.writeBytes(time);
        body.writeByte(adasAlarm.getSerialNumber());
        body.writeByte(adasAlarm.getMediaCount());
        body.writeByte(adasAlarm.getReserve());
    }

    /**
     * Module is read as a SupervisionAck. Protocol types 2001 and 1001/2301/2302 write the same
     * fields: alarm id, result, method, then operator and company, each with a one-byte length.
     * They differ only in the alarm id encoding, BCD with length argument 16 versus 32 GBK bytes.
     * Type 2101 uses the overload below, and the default writes the 5-byte supervision id and
     * result.
     */
    private void warnMsgAdptTodoInfo(ByteBuf body) {
        SupervisionAck supervisionAck = JSON.parseObject(JSONObject.toJSONString(module), SupervisionAck.class);
        switch (t809PlatformParam.getProtocolType()) {
            case 2001:
                body.writeBytes(CoderUtil.stringToBcd(supervisionAck.getAlarmId(), 16));
                body.writeByte(supervisionAck.getResult());
                body.writeByte(supervisionAck.getMethod());
                byte[] operator = CoderUtil.GBKStringToBytes(supervisionAck.getOperator());
                body.writeByte(operator.length);
                body.writeBytes(operator);
                byte[] company = CoderUtil.GBKStringToBytes(supervisionAck.getCompany());
                body.writeByte(company.length);
                body.writeBytes(company);
                break;
            case 1001:
            case 2301:
            case 2302:
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(supervisionAck.getAlarmId(), 32));
                body.writeByte(supervisionAck.getResult());
                body.writeByte(supervisionAck.getMethod());
                byte[] ope = CoderUtil.GBKStringToBytes(supervisionAck.getOperator());
                body.writeByte(ope.length);
                body.writeBytes(ope);
                byte[] comp = CoderUtil.GBKStringToBytes(supervisionAck.getCompany());
                body.writeByte(comp.length);
                body.writeBytes(comp);
                break;

            case 2101:
                this.warnMsgAdptTodoInfo(body, supervisionAck);

            default:
                body.writeInt(supervisionAck.getSupervisionId());
                body.writeByte(supervisionAck.getResult());
                break;
        }
    }

    /**
     * Writes the source and 2-byte warn type, then a block with a one-byte length prefix built in
     * a temporary buffer. Warn types 100 and 101 each write 12 bytes before writeSafa's fields.
     * Type 100 writes id, status, type, level and five one-byte road and vehicle fields; type 101
     * writes a fatigue level and a zero int in their place. Type 102 writes only id, status and
     * type, 6 bytes.
     */
    private void warnMsgAdptTodoInfo(ByteBuf body, SupervisionAck supervisionAck) {

        body.writeByte(supervisionAck.getWarnSrc());
        body.writeShort(supervisionAck.getWarnType());

        // warningInfo is dereferenced only in the 100, 101 and 102 branches; any other warn type
        // leaves the block empty and writes a single 00 length byte.
        WarningInfo warningInfo = supervisionAck.getWarningInfo();

        ByteBuf dataBody = Unpooled.buffer();
        switch (supervisionAck.getWarnType()) {
            // ADAS报警
            case 100:
                dataBody.writeInt(warningInfo.getWarnId().intValue());
                dataBody.writeByte(warningInfo.getStatus());
                dataBody.writeByte(warningInfo.getType());
                dataBody.writeByte(warningInfo.getLevel());
                dataBody.writeByte(warningInfo.getFrontVehicleSpeed().intValue());
                dataBody.writeByte(warningInfo.getFrontVehicleDistance().intValue());
                dataBody.writeByte(warningInfo.getDeviationType());
                dataBody.writeByte(warningInfo.getRoadMarkings());
                dataBody.writeByte(warningInfo.getRoadMarkingsData());

                writeSafa(warningInfo, dataBody);
                break;
            case 101:
                dataBody.writeInt(warningInfo.getWarnId().intValue());
                dataBody.writeByte(warningInfo.getStatus());
                dataBody.writeByte(warningInfo.getType());
                dataBody.writeByte(warningInfo.getLevel());
                dataBody.writeByte(warningInfo.getFatigueLevel());
                dataBody.writeInt(0);
                writeSafa(warningInfo, dataBody);
                break;
            case 102:
                dataBody.writeInt(warningInfo.getWarnId().intValue());
                dataBody.writeByte(warningInfo.getStatus());
                dataBody.writeByte(warningInfo.getType());

                writeSafa(warningInfo, dataBody);
                break;
            default:
                break;
        }

        // Only the low 8 bits of the length are written, so the block must stay within 255 bytes.
        body.writeByte(dataBody.writerIndex());
        body.writeBytes(dataBody);

        dataBody.release();
    }

    /**
     * Appends the shared tail: speed byte, 2-byte altitude, latitude then longitude as 4-byte
     * ints, the BCD warn time, 2-byte vehicle status, a 7-byte alarm sign id, the BCD sign time,
     * serial, count and a zero byte. The fields are built in a temporary buffer, copied into body,
     * and the temporary buffer is then released.
     */
    private void writeSafa(WarningInfo warningInfo, ByteBuf body) {
        ByteBuf dataBody = Unpooled.buffer();
        dataBody.writeByte(warningInfo.getSpeed().intValue());
        dataBody.writeShort(warningInfo.getAltitude());
        dataBody.writeInt(warningInfo.getLatitude().intValue());
        dataBody.writeInt(warningInfo.getLongitude().intValue());
        dataBody.writeBytes(CoderUtil.stringToBcd(warningInfo.getWarmTime()));
        dataBody.writeShort(warningInfo.getVehicleStatus());
        // getAlarmSign is read for four fields, so a null alarm sign throws NullPointerException
        // here.
        dataBody.writeBytes(CoderUtil.ASCIIToBytesByLen(warningInfo.getAlarmSign().getId(), 7));
        dataBody.writeBytes(CoderUtil.stringToBcd(warningInfo.getAlarmSign().getTime()));
        dataBody.writeByte(warningInfo.getAlarmSign().getSerialNumber());
        dataBody.writeByte(warningInfo.getAlarmSign().getCount());
        dataBody.writeByte(0);

        body.writeBytes(dataBody);
        dataBody.release();
    }

    /**
     * Every protocol type starts with the source, 2-byte type and 8-byte time, 11 bytes in all.
     * infoContent is encoded to GBK once before the switch and reused by each branch that sends it
     * as text.
     */
    private void warnMsgAdptInfo(ByteBuf body) {
        UpWarn upWarn = JSON.parseObject(JSONObject.toJSONString(module), UpWarn.class);
        body.writeByte(upWarn.getWarnSrc());
        body.writeShort(upWarn.getWarnType());
        body.writeLong(upWarn.getWarnTime());

        byte[] infoContents = CoderUtil.GBKStringToBytes(upWarn.getInfoContent());

        switch (t809PlatformParam.getProtocolType()) {
            // Protocol type 16 writes a 4-byte info id. For warn types 100 and 101 it then
            // rebuilds a binary block from the JSON in infoContent instead of sending the text;
            // other warn types send the text with a 4-byte length.
            case 16:
                body.writeInt(upWarn.getInfoId());
                if(upWarn.getWarnType().intValue() == 100){
                    // Fields are read by key with getInteger, which returns null for a missing
                    // key, and unboxing that null throws NullPointerException.
                    JSONObject adasAlarm = JSON.parseObject(upWarn.getInfoContent());
                    // 47 is only the initial capacity: the buffer grows if more is written, and
                    // the length prefix uses the actual writerIndex.
                    ByteBuf dataBody = Unpooled.buffer(47);
                    dataBody.writeInt(adasAlarm.getInteger("warnId"));
                    dataBody.writeByte(adasAlarm.getInteger("signStatus"));
                    dataBody.writeByte(adasAlarm.getInteger("alarmEvent"));
                    dataBody.writeByte(adasAlarm.getInteger("level"));
                    dataBody.writeByte(adasAlarm.getInteger("frontVehicleSpeed"));
                    dataBody.writeByte(adasAlarm.getInteger("frontVehicleDistance"));
                    dataBody.writeByte(adasAlarm.getInteger("deviationType"));
                    dataBody.writeByte(adasAlarm.getInteger("roadMarkings"));
                    dataBody.writeByte(adasAlarm.getInteger("roadMarkingsData"));
                    dataBody.writeByte(adasAlarm.getInteger("gpsSpeed"));
                    dataBody.writeShort(adasAlarm.getInteger("altitude"));
                    dataBody.writeInt(adasAlarm.getInteger("originalLatitude"));
                    dataBody.writeInt(adasAlarm.getInteger("originalLongitude"));
                    dataBody.writeBytes(CoderUtil.stringToBcd(adasAlarm.getString("gpsTime")));
                    dataBody.writeByte(adasAlarm.getInteger("vehicleStatus"));
                    dataBody.writeBytes(CoderUtil.asciiPreBytesByLen(adasAlarm.getString("deviceNumber"), 7));
                    dataBody.writeBytes(CoderUtil.stringToBcd(adasAlarm.getString("time")));
                    dataBody.writeByte(adasAlarm.getInteger("serialNumber"));
                    dataBody.writeByte(adasAlarm.getInteger("mediaCount"));
                    dataBody.writeByte(adasAlarm.getInteger("reserve"));

                    // These ADAS buffers are released once copied into body.
                    body.writeInt(dataBody.writerIndex());
                    body.writeBytes(dataBody);
                    dataBody.release();

                }else  if(upWarn.getWarnType().intValue() == 101){
                    JSONObject adasAlarm = JSON.parseObject(upWarn.getInfoContent());
                    ByteBuf dataBody = Unpooled.buffer(47);
                    dataBody.writeInt(adasAlarm.getInteger("warnId"));
                    dataBody.writeByte(adasAlarm.getInteger("signStatus"));
                    dataBody.writeByte(adasAlarm.getInteger("alarmEvent"));
                    dataBody.writeByte(adasAlarm.getInteger("level"));
                    // The fatigue level and a zero int replace type 100's five road and distance
                    // bytes, keeping the block the same length.
                    dataBody.writeByte(adasAlarm.getInteger("fatigueLevel"));
                    dataBody.writeInt(0);
                    dataBody.writeByte(adasAlarm.getInteger("gpsSpeed"));
                    dataBody.writeShort(adasAlarm.getInteger("altitude"));
                    dataBody.writeInt(adasAlarm.getInteger("originalLatitude"));
                    dataBody.writeInt(adasAlarm.getInteger("originalLongitude"));
                    dataBody.writeBytes(CoderUtil.stringToBcd(adasAlarm.getString("gpsTime")));
                    dataBody.writeByte(adasAlarm.getInteger("vehicleStatus"));
                    dataBody.writeBytes(CoderUtil.GBKStringToBytesByLen(adasAlarm.getString("deviceNumber"), 7));
                    dataBody.writeBytes(CoderUtil.stringToBcd(adasAlarm.getString("time")));
                    dataBody.writeByte(adasAlarm.getInteger("serialNumber"));
                    dataBody.writeByte(adasAlarm.getInteger("mediaCount"));
                    dataBody.writeByte(adasAlarm.getInteger("reserve"));

                    body.writeInt(dataBody.writerIndex());
                    body.writeBytes(dataBody);
                    dataBody.release();

                }else {
                    body.writeInt(infoContents.length);
                    body.writeBytes(infoContents);
                }
                break;
            // 1001, 2301, 2302 and 2001 share this layout and differ only in the alarm id: 32 GBK
            // bytes here, BCD with length argument 16 for 2001. The text carries a 2-byte length.
            case 1001:
            case 2301:
            case 2302:
                body.writeBytes(CoderUtil.GBKStringToBytesByLen(upWarn.getAlarmId(), 32));
                byte[] driver = CoderUtil.GBKStringToBytes(upWarn.getDriver());
                body.writeByte(driver.length);
                body.writeBytes(driver);
                byte[] driverNo = CoderUtil.GBKStringToBytes(upWarn.getDriverNo());
                body.writeByte(driverNo.length);
                body.writeBytes(driverNo);
                body.writeByte(upWarn.getLevel());
                body.writeInt(upWarn.getLon());
                body.writeInt(upWarn.getLat());
                body.writeShort(upWarn.getAltitude());
                body.writeShort(upWarn.getVec1());
                body.writeShort(upWarn.getVec2());
                body.writeByte(upWarn.getStatus());
                body.writeShort(upWarn.getDirection());

                body.writeShort(infoContents.length);
                body.writeBytes(infoContents);
                break;
            case 2001:
                body.writeBytes(CoderUtil.stringToBcd(upWarn.getAlarmId(), 16));
                byte[] driver2001 = CoderUtil.GBKStringToBytes(upWarn.getDriver());
                body.writeByte(driver2001.length);
                body.writeBytes(driver2001);
                byte[] driverNo2001 = CoderUtil.GBKStringToBytes(upWarn.getDriverNo());
                body.writeByte(driverNo2001.length);
                body.writeBytes(driverNo2001);
                body.writeByte(upWarn.getLevel());
                body.writeInt(upWarn.getLon());
                body.writeInt(upWarn.getLat());
                body.writeShort(upWarn.getAltitude());
                body.writeShort(upWarn.getVec1());
                body.writeShort(upWarn.getVec2());
                body.writeByte(upWarn.getStatus());
                body.writeShort(upWarn.getDirection());

                body.writeShort(infoContents.length);
                body.writeBytes(infoContents);
                break;
            default:
                // Other protocol types follow the text case of type 16: a 4-byte info id, a 4-byte
                // length, then the text. A 10-byte text adds 4 + 4 + 10 = 18 bytes after the
                // 11-byte header.
                body.writeInt(upWarn.getInfoId());
                body.writeInt(infoContents.length);
                body.writeBytes(infoContents);
                break;
        }
    }

    /**
     * Writes a 4-byte file count and one 32-byte record per file: a channel byte; start, end and
     * alarm type as 8-byte values; three one-byte type fields; and a 4-byte size. A null or empty
     * list writes only the zero count, and two files give 4 + 64 = 68 bytes.
     */
    private void writeFiles(ByteBuf body, List<FileList> fileList) {
        if (fileList == null || fileList.isEmpty()) {
            body.writeInt(0);
            return;
        }

        body.writeInt(fileList.size());
        for (FileList f : fileList) {
            body.writeByte(f.getChannelId());
            body.writeLong(f.getStartTime());
            body.writeLong(f.getEndTime());
            body.writeLong(f.getAlarmType());
            body.writeByte(f.getAvitemType());
            body.writeByte(f.getStreamType());
            body.writeByte(f.getMemType());
            body.writeInt(f.getFileSize());

        }
    }

    /**
     * Writes a 36-byte position: excrypt, day and month bytes, a 2-byte year, hour, minute and
     * second bytes, longitude and latitude as 4-byte ints, vec1 and vec2 as shorts, vec3 as an
     * int, 2-byte direction and altitude, then 4-byte state and alarm. The date goes in day,
     * month, year order, and a null gps throws NullPointerException.
     */
    private void setGps(VehicleGps gps, ByteBuf body) {
        body.writeByte(gps.getExcrypt());
        body.writeByte(gps.getDay());
        body.writeByte(gps.getMonth());
        body.writeShort(gps.getYear());
        body.writeByte(gps.getHour());
        body.writeByte(gps.getMinute());
        body.writeByte(gps.getSecond());
        body.writeInt(gps.getLon().intValue());
        body.writeInt(gps.getLat().intValue());
        body.writeShort(gps.getVec1());
        body.writeShort(gps.getVec2());
        body.writeInt(gps.getVec3().intValue());
        body.writeShort(gps.getDirection());
        body.writeShort(gps.getAltitude());
        body.writeInt(gps.getState().intValue());
        body.writeInt(gps.getAlarm().intValue());
    }
}
