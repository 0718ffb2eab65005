/* libCore: Core's natives. Listens for one PC at a time on TCP port 14128 and hands what it sends to Core.callback. */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <ifaddrs.h>
#include <net/if.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <sys/socket.h>

#define MSG_GETIP 0x1001
#define MSG_RECV 0x1002
#define MSG_CONNECT 0x1003
#define MSG_SYNCCONN 0x1004
#define ID_SYNCFILE 0x120
#define MAGIC 0x5A

static JavaVM *vm;
static jobject core;
static jmethodID callback;
static pthread_t thread;
static volatile int server = -1, client = -1;

static void post(JNIEnv *env, int msg, const void *data, int len)
{
	jbyteArray array = (*env)->NewByteArray(env, len);
	(*env)->SetByteArrayRegion(env, array, 0, len, data);
	(*env)->CallVoidMethod(env, core, callback, msg, array);
	(*env)->DeleteLocalRef(env, array);
}

static void postip(JNIEnv *env)
{
	char ip[INET_ADDRSTRLEN] = "127.0.0.1";
	struct ifaddrs *all, *i;
	if (getifaddrs(&all) == 0) {
		for (i = all; i; i = i->ifa_next)
			if (i->ifa_addr && i->ifa_addr->sa_family == AF_INET && (i->ifa_flags & IFF_UP)
					&& !(i->ifa_flags & IFF_LOOPBACK)) {
				inet_ntop(AF_INET, &((struct sockaddr_in *)i->ifa_addr)->sin_addr, ip, sizeof ip);
				break;
			}
		freeifaddrs(all);
	}
	post(env, MSG_GETIP, ip, strlen(ip));
}

static int readfull(int s, unsigned char *buf, int len)
{
	int got = 0, n;
	while (got < len && (n = recv(s, buf + got, len - got, 0)) > 0)
		got += n;
	return got == len;
}

static void *serve(void *arg)
{
	JNIEnv *env;
	static unsigned char packet[8 + 65535];
	int s, len;
	(*vm)->AttachCurrentThread(vm, (void **)&env, NULL);
	postip(env);
	while ((s = accept(server, NULL, NULL)) >= 0) {
		client = s;
		post(env, MSG_CONNECT, "", 0);
		while (readfull(s, packet, 8) && readfull(s, packet + 8, len = packet[6] | packet[7] << 8))
			post(env, (packet[4] | packet[5] << 8) == ID_SYNCFILE ? MSG_SYNCCONN : MSG_RECV, packet, 8 + len);
		client = -1;
		close(s);
		post(env, MSG_RECV, "", 0);
	}
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_StartService(JNIEnv *env, jobject thiz)
{
	struct sockaddr_in addr = { .sin_family = AF_INET, .sin_port = htons(14128) };
	int one = 1;
	server = socket(AF_INET, SOCK_STREAM, 0);
	setsockopt(server, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (bind(server, (struct sockaddr *)&addr, sizeof addr) < 0 || listen(server, 1) < 0) {
		close(server);
		server = -1;
		return -1;
	}
	(*env)->GetJavaVM(env, &vm);
	core = (*env)->NewGlobalRef(env, thiz);
	callback = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "callback", "(I[B)V");
	pthread_create(&thread, NULL, serve, NULL);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_StopService(JNIEnv *env, jobject thiz)
{
	if (server < 0)
		return 0;
	shutdown(server, SHUT_RDWR);
	if (client >= 0)
		shutdown(client, SHUT_RDWR);
	pthread_join(thread, NULL);
	close(server);
	server = -1;
	(*env)->DeleteGlobalRef(env, core);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_TestCloseSocket(JNIEnv *env, jobject thiz)
{
	return client < 0 ? -1 : shutdown(client, SHUT_RDWR);
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_RefreshWifiConn(JNIEnv *env, jobject thiz)
{
	postip(env);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_Send__S_3CI(JNIEnv *env, jobject thiz, jshort id, jcharArray buffer, jint len)
{
	unsigned char packet[8 + 65535] = { 1, MAGIC, 0, 0, id & 0xff, (id >> 8) & 0xff, len & 0xff, (len >> 8) & 0xff };
	jchar *chars = (*env)->GetCharArrayElements(env, buffer, NULL);
	int i;
	for (i = 0; i < len; i++)
		packet[8 + i] = chars[i] & 0xff;
	(*env)->ReleaseCharArrayElements(env, buffer, chars, JNI_ABORT);
	return client < 0 ? -1 : send(client, packet, 8 + len, MSG_NOSIGNAL);
}

JNIEXPORT jint JNICALL Java_com_jalrilor_audiosync_Core_Send__Ljava_lang_String_2(JNIEnv *env, jobject thiz, jstring s)
{
	const char *bytes = (*env)->GetStringUTFChars(env, s, NULL);
	int sent = client < 0 ? -1 : send(client, bytes, strlen(bytes), MSG_NOSIGNAL);
	(*env)->ReleaseStringUTFChars(env, s, bytes);
	return sent;
}

JNIEXPORT jstring JNICALL Java_com_jalrilor_audiosync_Core_GetCpuID(JNIEnv *env, jobject thiz)
{
	char line[256], id[256] = "", *value;
	FILE *f = fopen("/proc/cpuinfo", "r");
	while (f && fgets(line, sizeof line, f)) {
		if (!(value = strchr(line, ':')))
			continue;
		for (value++; *value == ' '; value++)
			;
		value[strcspn(value, "\n")] = 0;
		if (!strncmp(line, "Serial", 6)) {
			strcpy(id, value);
			break;
		}
		if (!*id && (!strncmp(line, "model name", 10) || !strncmp(line, "CPU part", 8)))
			strcpy(id, value);
	}
	if (f)
		fclose(f);
	return (*env)->NewStringUTF(env, id);
}
