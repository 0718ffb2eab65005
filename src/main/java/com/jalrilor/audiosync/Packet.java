package com.jalrilor.audiosync;

public class Packet {
	public byte version;	// 协议版本
	public byte magic;		// 幻数
	public byte sourcetype;	// 源播放器
	public byte option;		// 选项位
	public short id;		// 消息ID
	public short length;	// 随数据的长度
}
