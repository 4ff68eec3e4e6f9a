/*
 * Decodes one vehicle-related message body from a Netty ByteBuf into a BranchVehicleInfo, all
 * inside the constructor. The constructor reads a fixed header (vehicle number, color, data type,
 * data length), then setModule dispatches on the data type to build the matching module object and
 * attach it as the body's data. Several branches also depend on the platform's protocol type, so
 * the platform parameter is stored before dispatch. Shared helpers read common layouts: getGps for
 * fixed position records, readableLength to bound length-prefixed strings, and getVehicleInfo with
 * getPc/getGv to split static vehicle text into fields by position. getMsgBody only hands back the
 * finished result.
 */
package com.zw.eureka809.protocol.coder.decode.body;

import com.zw.common.domain.t808.adas.AlarmSign;
import com.zw.common.domain.t809.T809MsgBody;
import com.zw.common.domain.t809.T809PlatformParam;
import com.zw.common.domain.t809.body.BranchVehicleInfo;
import com.zw.common.domain.t809.body.module.CloseExchange;
import com.zw.common.domain.t809.body.module.DownLoadMsgControl;
import com.zw.common.domain.t809.body.module.DownLoadMsgEndInformAck;
import com.zw.common.domain.t809.body.module.DownPlaybackMsgControl;
import com.zw.common.domain.t809.body.module.EnterpriseAddedleReq;
import com.zw.common.domain.t809.body.module.ExchangeVehicleAck;
import com.zw.common.domain.t809.body.module.ExchangeVehicleInfo;
import com.zw.common.domain.t809.body.module.FileListMsgAck;
import com.zw.common.domain.t809.body.module.GoodsVanInfo;
import com.zw.common.domain.t809.body.module.GpsInfoReq;
import com.zw.common.domain.t809.body.module.MainModule;
import com.zw.common.domain.t809.body.module.MonitorReq;
import com.zw.common.domain.t809.body.module.PassengerCar;
import com.zw.common.domain.t809.body.module.ReGpsInfo;
import com.zw.common.domain.t809.body.module.ReadyWarn;
import com.zw.common.domain.t809.body.module.RealVideoMsg;
import com.zw.common.domain.t809.body.module.RealVideoStartUp;
import com.zw.common.domain.t809.body.module.StartExchange;
import com.zw.common.domain.t809.body.module.SupervisionReq;
import com.zw.common.domain.t809.body.module.TakePhotosReq;
import com.zw.common.domain.t809.body.module.UpTravelReq;
import com.zw.common.domain.t809.body.module.UrgencyMonitorReq;
import com.zw.common.domain.t809.body.module.VehicleGps;
import com.zw.common.domain.t809.body.module.VehicleInfo;
import com.zw.common.domain.t809.body.module.VehicleMsgReq;
import com.zw.common.domain.t809.body.module.VideoInfo;
import com.zw.common.domain.t809.body.module.WarnMsgCheckReq;
import com.zw.common.domain.t809.body.module.WarnMsgFilelistReq;
import com.zw.common.domain.t809.body.module.WarnMsgStaticsReq;
import com.zw.common.utils.CoderUtil;
import com.zw.eureka809.cache.VehicleColorUtil;
import com.zw.eureka809.protocol.coder.decode.T809DeCodeBody;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.ReferenceCountUtil;

import java.util.ArrayList;
import java.util.List;

public class DeBranchVehicleInfo implements T809DeCodeBody{

	/**
	 * The single result object: the constructor fills the header fields and setModule attaches
	 * exactly one data module, or an empty MainModule for unknown types.
	 */
	private BranchVehicleInfo vehicleInfo = new BranchVehicleInfo();
	
	/**
	 * Read by setModule's helpers to pick protocol-specific layouts (0x9504, 0x9404, 0x9405), so
	 * it must be set before setModule runs.
	 */
	private T809PlatformParam platformParam;
	
	/**
	 * Consumes the buffer from its current reader index: 21 bytes of GBK plate text, 1 color byte,
	 * 2 bytes of data type and 4 bytes of data length, then the type-specific payload. The raw
	 * color byte is converted through VehicleColorUtil using the parameter's protocol type, so the
	 * same byte can map to different platform colors under different protocols.
	 */
	public DeBranchVehicleInfo(ByteBuf in, T809PlatformParam platformParam){
		vehicleInfo.setVehicleNo(CoderUtil.getGBKString(in, 21));
		int color = CoderUtil.getByte(in);
		vehicleInfo.setVehicleColor(VehicleColorUtil.t809ColorToPlatColor(platformParam.getProtocolType(), color));
		vehicleInfo.setDataType(CoderUtil.getShort(in));
		vehicleInfo.setDataLength(CoderUtil.getInt(in));
		this.platformParam = platformParam;
		// Must come after the field assignment above, because several branches read
		// this.platformParam and would hit a null field otherwise.
		setModule(in);
	}
	
	private void setModule(ByteBuf in) {
		// Only assigned in the shared acknowledgement case; the other branches build their own
		// local module.
		ExchangeVehicleAck vehicleAck = null;
		// Each case reads its fields strictly in wire order from the shared buffer, so reordering
		// any two reads shifts every later field. The header's data length is not checked against
		// what a case actually consumes.
		switch (vehicleInfo.getDataType()) {
		case 0x9202://位置信息
			GpsInfoReq gpsInfoReq = new GpsInfoReq();
			gpsInfoReq.setGps(getGps(in));
			vehicleInfo.setData(gpsInfoReq);
			break;
		case 0x9203://定位信息补发
			ReGpsInfo gpsInfo = new ReGpsInfo();
			gpsInfo.setGnssCnt(CoderUtil.getByte(in));
			List<VehicleGps> gpsList = new ArrayList<VehicleGps>();
			// The count is read once before the loop; a count of 3 consumes three 36-byte records,
			// 108 bytes in all.
			for (int i = 0,n = gpsInfo.getGnssCnt(); i < n; i++) {
				gpsList.add(getGps(in));
			}
			gpsInfo.setGpsList(gpsList);
			vehicleInfo.setData(gpsInfo);
			break;
		case 0x9204://静态信息
			ExchangeVehicleInfo evInfo = new ExchangeVehicleInfo();
			// The whole static payload is taken as one GBK string whose size is the header's data
			// length, checked against the readable bytes before reading.
			String vehicleText = CoderUtil.getGBKString(in, readableLength(in, vehicleInfo.getDataLength()));
			evInfo.setVehicleStatic(getVehicleInfo(vehicleText));
			vehicleInfo.setData(evInfo);
			break;
		case 0x9205://交换信息开始
			StartExchange exchange = new StartExchange();
			exchange.setReasonCode(CoderUtil.getByte(in));
			vehicleInfo.setData(exchange);
			break;
		case 0x9206://交换信息结束
			CloseExchange closeExchange = new CloseExchange();
			closeExchange.setReasonCode(CoderUtil.getByte(in));
			vehicleInfo.setData(closeExchange);
			break;
		case 0x9207://应答
		case 0x9208:
		case 0x9209:
		case 0x9605:
		case 0x9606:
		case 0x9607:
			// Six data types share this one-byte result layout, so they all decode to the same
			// ExchangeVehicleAck type; the data type in the header is what tells them apart.
			vehicleAck = new ExchangeVehicleAck();
			vehicleAck.setResult(CoderUtil.getByte(in));
			vehicleInfo.setData(vehicleAck);
			break;
		case 0x9401://报警督办请求
			SupervisionReq req = new SupervisionReq();
			req.setWarnSrc(CoderUtil.getByte(in));
			req.setWarnType(CoderUtil.getShort(in));
			req.setWarnTime(CoderUtil.getLong(in));
			req.setSupervisionId(CoderUtil.getInt(in));
			req.setSupervisionEndTime(CoderUtil.getLong(in));
			req.setSupervisionLevel(CoderUtil.getByte(in));
			// Supervisor name, phone and mail are fixed-width GBK fields of 16, 20 and 32 bytes,
			// read regardless of their actual text length.
			req.setSupervisor(CoderUtil.getGBKString(in, 16));
			req.setSupervisionTel(CoderUtil.getGBKString(in, 20));
			req.setSupervisionEmal(CoderUtil.getGBKString(in, 32));
			vehicleInfo.setData(req);
			break;
		case 0x9402://报警预警信息
		case 0x9403://报警预警信息
			ReadyWarn readyWarn = new ReadyWarn();
			readyWarn.setWarnSrc(CoderUtil.getByte(in));
			readyWarn.setWarnType(CoderUtil.getShort(in));
			readyWarn.setWarnTime(CoderUtil.getLong(in));
			readyWarn.setWarnLength(CoderUtil.getInt(in));
			// The content length comes from the 4-byte field just read, so a declared length
			// larger than what remains throws before any text is read.
			readyWarn.setWarnContent(CoderUtil.getGBKString(in, readableLength(in, readyWarn.getWarnLength())));
			vehicleInfo.setData(readyWarn);
			break;
		case 0x9404://报警文件列表请求
			warnMsgFileListReq(in);
			break;
		case 0x9405://报警核查请求
			warnMsgCheckReq(in);
			break;
		case 0x9406://报警统计信息请求
			WarnMsgStaticsReq warnMsgStaticsReq = new WarnMsgStaticsReq();
			warnMsgStaticsReq.setStartTime(CoderUtil.getLong(in));
			warnMsgStaticsReq.setEndTime(CoderUtil.getLong(in));
			vehicleInfo.setData(warnMsgStaticsReq);
			break;
		case 0x9501://车辆监听请求
			MonitorReq monitorReq = new MonitorReq();
			monitorReq.setMonitorTel(CoderUtil.getGBKString(in, 20));
			vehicleInfo.setData(monitorReq);
			break;
		case 0x9502://拍照请求
			TakePhotosReq photosReq = new TakePhotosReq();
			photosReq.setLensId(CoderUtil.getByte(in));
			photosReq.setSize(CoderUtil.getByte(in));
			vehicleInfo.setData(photosReq);
			break;
		case 0x9503://车辆下发文本类信息请求
			VehicleMsgReq msgReq = new VehicleMsgReq();
			msgReq.setMsgSequence(CoderUtil.getInt(in));
			msgReq.setMsgPriority(CoderUtil.getByte(in));
			msgReq.setMsgLength(CoderUtil.getInt(in));
			// Same length-prefix pattern as the warning content: the 4-byte length read above
			// bounds the GBK read.
			msgReq.setMsgContent(CoderUtil.getGBKString(in, readableLength(in, msgReq.getMsgLength())));
			vehicleInfo.setData(msgReq);
			break;
		case 0x9504://车辆行驶记录请求
			UpTravelReq travelReq = new UpTravelReq();
			travelReq.setCommandType(CoderUtil.getByte(in));
			// Only protocol type 0x0004 carries begin and end times after the command byte; every
			// other type stops after the command.
			switch (platformParam.getProtocolType()) {
			case 0x0004:
				travelReq.setBeginTime(CoderUtil.getLong(in));
				travelReq.setEndTime(CoderUtil.getLong(in));
				break;
			default:
				break;
			}
			// The protocol type is stored on the request so later consumers can tell which of the
			// two layouts filled it.
			travelReq.setProtocolType(platformParam.getProtocolType());
			vehicleInfo.setData(travelReq);
			break;
		case 0x9505://执行紧急监控命令
			UrgencyMonitorReq umreq = new UrgencyMonitorReq();
			// Fixed widths: a 10-byte ASCII code, then GBK fields of 20, 49, 22 and 32 bytes,
			// followed by two ports and an end time.
			umreq.setAuthenicationCode(CoderUtil.getASCIIString(in, 10));
			umreq.setAccessPointName(CoderUtil.getGBKString(in, 20));
			umreq.setUserName(CoderUtil.getGBKString(in, 49));
			umreq.setPassWord(CoderUtil.getGBKString(in, 22));
			umreq.setServerIp(CoderUtil.getGBKString(in, 32));
			umreq.setTcpPort(CoderUtil.getShort(in));
			umreq.setUdpPort(CoderUtil.getShort(in));
			umreq.setEndTime(CoderUtil.getLong(in));
			vehicleInfo.setData(umreq);
			break;
		case 0x9602://企业名称信息
			EnterpriseAddedleReq addedleReq = new EnterpriseAddedleReq();
			addedleReq.setEnterpriseLegth(CoderUtil.getInt(in));
			// The enterprise name uses the same length-prefix check as the other variable-length
			// strings.
			addedleReq.setEnterprise(CoderUtil.getGBKString(in, readableLength(in, addedleReq.getEnterpriseLegth())));
			vehicleInfo.setData(addedleReq);
			break;
		case 0x9801:// 实时视频请求
			RealVideoStartUp realVideoStartUp = new RealVideoStartUp();
			realVideoStartUp.setChannelId(CoderUtil.getByte(in));
			realVideoStartUp.setAvitemType(CoderUtil.getByte(in));
			realVideoStartUp.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
			// The trailing position record is optional and detected only by whether any bytes
			// remain in the buffer, not by a flag in the message.
			if(in.readableBytes() > 0){
				realVideoStartUp.setGnssData(getGps(in));
			}
			vehicleInfo.setData(realVideoStartUp);
			break;
		case 0x9802:// 实时视频消息
			RealVideoMsg realVideoMsg = new RealVideoMsg();
			realVideoMsg.setChannelId(CoderUtil.getByte(in));
			realVideoMsg.setAvitemType(CoderUtil.getByte(in));
			vehicleInfo.setData(realVideoMsg);
			break;
		case 0x9901://文件列表应答
			FileListMsgAck fileListMsgAck = new FileListMsgAck();
			fileListMsgAck.setResult(CoderUtil.getByte(in));
			fileListMsgAck.setItemNumber(CoderUtil.getByte(in));
			vehicleInfo.setData(fileListMsgAck);
			break;
		case 0x9902:// 历史视频请求
			VideoInfo fileListReq = new VideoInfo();
			fileListReq.setChannelId(CoderUtil.getByte(in));
			Long startTime = 0L;
			Long endTime = 0L;
			// The first two bytes are read as a short only to choose a layout, and the reader is
			// rewound by those 2 bytes before either layout is read. A positive value reads the times with getTime,
			// otherwise they are read as two longs.
			int layout = CoderUtil.getShort(in);
			in.readerIndex(in.readerIndex() - 2);
			// A leading short of 0 or a negative value selects the two-long layout; any positive
			// value selects the getTime layout.
			if(layout>0){
				startTime = CoderUtil.getTime(in);
				endTime = CoderUtil.getTime(in);
			}else{
				startTime = CoderUtil.getLong(in);
				endTime = CoderUtil.getLong(in);
			}
			fileListReq.setStartTime(startTime);
			fileListReq.setEndTime(endTime);
			fileListReq.setAlarmType(CoderUtil.getLong(in));
			fileListReq.setAvitemType(CoderUtil.getByte(in));
			fileListReq.setStreamType(CoderUtil.getByte(in));
			fileListReq.setMemType(CoderUtil.getByte(in));
			fileListReq.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
			// As with the real-time video request, a position record is read only when bytes
			// remain after the 64-byte authorization code.
			if(in.readableBytes() > 0){
				fileListReq.setGnssData(getGps(in));
			}
			vehicleInfo.setData(fileListReq);
			break;
		case 0x9A01://历史视频请求
			VideoInfo playbackInfo = new VideoInfo();
			playbackInfo.setChannelId(CoderUtil.getByte(in));
			playbackInfo.setAvitemType(CoderUtil.getByte(in));
			playbackInfo.setStreamType(CoderUtil.getByte(in));
			playbackInfo.setMemType(CoderUtil.getByte(in));
			playbackInfo.setStartTime(CoderUtil.getLong(in));
			playbackInfo.setEndTime(CoderUtil.getLong(in));
			playbackInfo.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
			// Same optional trailing position record as the other video requests.
			if(in.readableBytes() > 0){
				playbackInfo.setGnssData(getGps(in));
			}
			vehicleInfo.setData(playbackInfo);
			break;
		case 0x9A02://回放控制请求
			DownPlaybackMsgControl playbackMsgControl = new DownPlaybackMsgControl();
			playbackMsgControl.setControlType(CoderUtil.getByte(in));
			playbackMsgControl.setFastTime(CoderUtil.getByte(in));
			playbackMsgControl.setDateTime(CoderUtil.getLong(in));
			vehicleInfo.setData(playbackMsgControl);
			break;
		case 0x9B01:// 下载请求
			// Unlike the two video requests above, the download request never reads a trailing
			// position record.
			VideoInfo videoInfo = new VideoInfo();
			videoInfo.setChannelId(CoderUtil.getByte(in));
			videoInfo.setStartTime(CoderUtil.getLong(in));
			videoInfo.setEndTime(CoderUtil.getLong(in));
			videoInfo.setAlarmType(CoderUtil.getLong(in));
			videoInfo.setAvitemType(CoderUtil.getByte(in));
			videoInfo.setStreamType(CoderUtil.getByte(in));
			videoInfo.setMemType(CoderUtil.getByte(in));
			videoInfo.setAuthorizeCode(CoderUtil.getASCIIString(in, 64));
			vehicleInfo.setData(videoInfo);
			break;
		case 0x9B02://下载结束通知的应答
			DownLoadMsgEndInformAck downLoadMsgEndInformAck =new DownLoadMsgEndInformAck();
			downLoadMsgEndInformAck.setResult(CoderUtil.getByte(in));
			downLoadMsgEndInformAck.setSessionId(CoderUtil.getShort(in));
			vehicleInfo.setData(downLoadMsgEndInformAck);
			break;
		case 0x9B03://下载控制
			DownLoadMsgControl downLoadMsgControl =new DownLoadMsgControl();
			downLoadMsgControl.setSessionId(CoderUtil.getShort(in));
			downLoadMsgControl.setType(CoderUtil.getByte(in));
			vehicleInfo.setData(downLoadMsgControl);
			break;
		case 0x9C01://告警标识
			AlarmSign alarmSign = new AlarmSign();
			alarmSign.setId(CoderUtil.getASCIIString(in, 7));
			alarmSign.setTime(CoderUtil.getBCDDate(in, 6));
			alarmSign.setSerialNumber(CoderUtil.getByte(in));
			alarmSign.setCount(CoderUtil.getByte(in));
			alarmSign.setReserve(CoderUtil.getByte(in));
			// The decoded sign fields are written back in wire order, 7 ASCII bytes, 6 BCD bytes
			// and three single bytes, making the 16 bytes that getBcdString reads to form the
			// alarm id.
			ByteBuf temp = Unpooled.buffer();
			temp.writeBytes(CoderUtil.asciiPreBytesByLen(alarmSign.getId(), 7));
			temp.writeBytes(CoderUtil.stringToBcd(alarmSign.getTime()));
			temp.writeByte(alarmSign.getSerialNumber());
			temp.writeByte(alarmSign.getCount());
			temp.writeByte(alarmSign.getReserve());
			alarmSign.setAlarmId(CoderUtil.getBcdString(temp, 16));
			// The temporary buffer is released here because nothing else holds it once the id
			// string has been built.
			ReferenceCountUtil.release(temp);
			vehicleInfo.setData(alarmSign);
			break;
		default:
			// Unknown data types still yield a body with an empty module, and any payload bytes
			// are left unread.
			vehicleInfo.setData(new MainModule());
			break;
		}
	}

	/**
	 * Decodes the 0x9405 check request. Protocol types 1001, 2301 and 2302
	 * carry an 8-byte alarm time after the warn type. Type 2001 carries a 16-byte alarm sign
	 * instead. Any other type reads only the warn type.
	 */
	private void warnMsgCheckReq(ByteBuf in) {
		WarnMsgCheckReq warnMsgCheckReq = new WarnMsgCheckReq();
		warnMsgCheckReq.setWarnType(CoderUtil.getShort(in));
		ByteBuf temp;
		String alarmid;
		switch (platformParam.getProtocolType()) {
		case 1001:
		case 2301:
		case 2302:
			warnMsgCheckReq.setWarnTime(CoderUtil.getLong(in));
			break;
		case 2001:
			AlarmSign alarmSign = new AlarmSign();
			alarmSign.setId(CoderUtil.getASCIIString(in, 7));
			alarmSign.setTime(CoderUtil.getBCDDate(in, 6));
			alarmSign.setSerialNumber(CoderUtil.getByte(in));
			alarmSign.setCount(CoderUtil.getByte(in));
			alarmSign.setReserve(CoderUtil.getByte(in));
			// Rebuilds the same 16 bytes as the 0x9C01 case to derive the alarm id from the
			// decoded sign fields.
			temp = Unpooled.buffer();
			temp.writeBytes(CoderUtil.asciiPreBytesByLen(alarmSign.getId(), 7));
			temp.writeBytes(CoderUtil.stringToBcd(alarmSign.getTime()));
			temp.writeByte(alarmSign.getSerialNumber());
			temp.writeByte(alarmSign.getCount());
			temp.writeByte(alarmSign.getReserve());
			alarmid = CoderUtil.getBcdString(temp, 16);
			alarmSign.setAlarmId(alarmid);
			ReferenceCountUtil.release(temp);
			warnMsgCheckReq.setAlarmSign(alarmSign);
			// The info id is set to the same string as the sign's alarm id, so either field can be
			// used to look it up.
			warnMsgCheckReq.setInfoId(alarmid);
			break;
		default:
			break;
		}
		vehicleInfo.setData(warnMsgCheckReq);
	}

	/**
	 * The text is split on ":=", and the part before the first ";" in the second piece picks the
	 * model. For "A:=12;B:=X" that piece is "12;B", giving 12, so a PassengerCar is built; 10
	 * through 16 select that model and any other number selects GoodsVanInfo.
	 */
	private VehicleInfo getVehicleInfo(String vehicleText) {
		try {
			String[] arrs = vehicleText.split(":=");
			int transType = Integer.parseInt(arrs[1].split(";")[0]);
			switch (transType) {
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
				return getPc(vehicleText);
			default:
				return getGv(vehicleText);
			}
		} catch (Exception e) {
			VehicleInfo info = new VehicleInfo();
			info.setVin(vehicleText);
			return info;
		}
	}

	private PassengerCar getPc(String vehicleText) {
		String[] arr = vehicleText.split(":=");
		PassengerCar pc = new PassengerCar();
		// Fields are assigned by position after splitting on ":=", not by key name; piece i holds
		// the value of the i-th key plus the next key's name. Fewer pieces leave later fields
		// unset, and pieces past 20 are ignored.
		for (int i = 1,n = arr.length; i < n; i++) {
			switch (i) {
			case 1:
				pc.setTransType(getAttrValue(arr[1]));
				break;
			case 2:
				pc.setVin(getAttrValue(arr[2]));
				break;
			case 3:
				pc.setVehicleNationality(getAttrValue(arr[3]));
				break;
			case 4:
				pc.setVehicleType(getAttrValue(arr[4]));
				break;
			case 5:
				pc.setRtpn(getAttrValue(arr[5]));
				break;
			case 6:
				pc.setOwersName(getAttrValue(arr[6]));
				break;
			case 7:
				pc.setOwersOrigId(getAttrValue(arr[7]));
				break;
			case 8:
				pc.setOwersTel(getAttrValue(arr[8]));
				break;
			case 9:
				pc.setRtoln(getAttrValue(arr[9]));
				break;
			case 10:
				pc.setVehicleMode(getAttrValue(arr[10]));
				break;
			case 11:
				pc.setVehicleColor(getAttrValue(arr[11]));
				break;
			case 12:
				pc.setVehicleOrigId(getAttrValue(arr[12]));
				break;
			case 13:
				pc.setDriverInfo(getAttrValue(arr[13]));
				break;
			case 14:
				pc.setBussinessArea(getAttrValue(arr[14]));
				break;
			case 15:
				pc.setBanlineType(getAttrValue(arr[15]));
				break;
			case 16:
				pc.setApprovedSeats(getAttrValue(arr[16]));
				break;
			case 17:
				pc.setOrigin(getAttrValue(arr[17]));
				break;
			case 18:
				pc.setDestination(getAttrValue(arr[18]));
				break;
			case 19:
				pc.setDepartureSt(getAttrValue(arr[19]));
				break;
			case 20:
				pc.setDesSt(getAttrValue(arr[20]));
				break;
			default:
				break;
			}
		}
		return pc;
	}

	private GoodsVanInfo getGv(String vehicleText) {
		String[] arr = vehicleText.split(":=");
		GoodsVanInfo gv = new GoodsVanInfo();
		// Same positional scheme as getPc, with 23 positions; pieces past 23 are ignored.
		for (int i = 1,n = arr.length; i < n; i++) {
			switch (i) {
			case 1:
				gv.setTransType(getAttrValue(arr[1]));
				break;
			case 2:
				gv.setVin(getAttrValue(arr[2]));
				break;
			case 3:
				gv.setTraction(getAttrValue(arr[3]));
				break;
			case 4:
				gv.setTrailerVin(getAttrValue(arr[4]));
				break;
			case 5:
				gv.setVehicleNationality(getAttrValue(arr[5]));
				break;
			case 6:
				gv.setVehicleType(getAttrValue(arr[6]));
				break;
			case 7:
				gv.setRtpn(getAttrValue(arr[7]));
				break;
			case 8:
				gv.setOwersName(getAttrValue(arr[8]));
				break;
			case 9:
				gv.setOwersOrigId(getAttrValue(arr[9]));
				break;
			case 10:
				gv.setOwersTel(getAttrValue(arr[10]));
				break;
			case 11:
				gv.setRtoln(getAttrValue(arr[11]));
				break;
			case 12:
				gv.setVehicleMode(getAttrValue(arr[12]));
				break;
			case 13:
				gv.setVehicleColor(getAttrValue(arr[13]));
				break;
			case 14:
				gv.setVehicleOrigId(getAttrValue(arr[14]));
				break;
			case 15:
				gv.setDriverInfo(getAttrValue(arr[15]));
				break;
			case 16:
				gv.setGuardsInfo(getAttrValue(arr[16]));
				break;
			case 17:
				gv.setApprovedTonnage(getAttrValue(arr[17]));
				break;
			case 18:
				gv.setDgType(getAttrValue(arr[18]));
				break;
			case 19:
				gv.setCargoName(getAttrValue(arr[19]));
				break;
			case 20:
				gv.setCargoTonnage(getAttrValue(arr[20]));
				break;
			case 21:
				gv.setTransportOrigin(getAttrValue(arr[21]));
				break;
			case 22:
				gv.setTransportDes(getAttrValue(arr[22]));
				break;
			case 23:
				gv.setTssl(getAttrValue(arr[23]));
				break;
			default:
				break;
			}
		}
		return gv;
	}

	private void warnMsgFileListReq(ByteBuf in) {
		WarnMsgFilelistReq warnMsgFilelistReq = new WarnMsgFilelistReq();
		String alarmid = "";
		// Protocol types 1001, 2301 and 2302 carry a 32-byte GBK id, and 2001 a 16-byte BCD id.
		// Any other type reads nothing and stores "0".
		switch (platformParam.getProtocolType()) {
		case 1001:
		case 2301:
		case 2302:
			alarmid = CoderUtil.getGBKString(in, 32);
			warnMsgFilelistReq.setInfoId(alarmid);
			break;
		case 2001:
			alarmid = CoderUtil.getBcdString(in, 16);
			warnMsgFilelistReq.setInfoId(alarmid);
			break;
		default:
			warnMsgFilelistReq.setInfoId("0");
			break;
		}
		vehicleInfo.setData(warnMsgFilelistReq);
	}

	private int readableLength(ByteBuf in, int length) {
		// Fails fast for a negative length or one past the readable bytes, so the caller's string
		// read never starts. For example, a length of 50 with 40 bytes readable throws here.
		if (length < 0 || length > in.readableBytes()) {
			throw new IndexOutOfBoundsException("length " + length + " exceeds readable bytes " + in.readableBytes());
		}
		return length;
	}

	private String getAttrValue(String text) {
		// For "12;B" this returns "12". A trailing ";" with nothing after it leaves one piece
		// after split, so the text is returned trimmed with the ";" still in place.
		String[] attrs = text.split(";");
		if (attrs != null && attrs.length > 1) {
			return attrs[0].trim();
		}
		return text.trim();
	}

	/**
	 * Reads one fixed 36-byte position record in this order: 1+1+1+2+1+1+1+4+4+2+2+4+2+2+4+4 bytes,
	 * the layout EnMainVehicleInfo.setGps writes.
	 */
	private VehicleGps getGps(ByteBuf in) {
		VehicleGps gps = new VehicleGps();
		gps.setExcrypt(CoderUtil.getByte(in));
		gps.setDay(CoderUtil.getByte(in));
		gps.setMonth(CoderUtil.getByte(in));
		gps.setYear(CoderUtil.getShort(in));
		gps.setHour(CoderUtil.getByte(in));
		gps.setMinute(CoderUtil.getByte(in));
		gps.setSecond(CoderUtil.getByte(in));
		gps.setLon(CoderUtil.getInt(in));
		gps.setLat(CoderUtil.getInt(in));
		gps.setVec1(CoderUtil.getShort(in));
		gps.setVec2(CoderUtil.getShort(in));
		gps.setVec3(CoderUtil.getInt(in));
		gps.setDirection(CoderUtil.getShort(in));
		gps.setAltitude(CoderUtil.getShort(in));
		gps.setState(CoderUtil.getInt(in));
		gps.setAlarm(CoderUtil.getInt(in));
		// Parts are joined without zero padding, so month 3 and minute 7 appear as "3" and "7".
		gps.setGPSTime(gps.getYear() + "-" + gps.getMonth() + "-" + gps.getDay() + " " + gps.getHour() + ":"
				+ gps.getMinute() + ":" + gps.getSecond());
		return gps;
	}

	/**
	 * Returns the object built during construction; calling it again does not decode anything.
	 */
	@Override
	public T809MsgBody getMsgBody() {
		return this.vehicleInfo;
	}

}
