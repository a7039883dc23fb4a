/*
 * Plain stand-in for the native voice engine library GIPSVEAndroidJavaWrapper that
 * com.prinelio.gips.CGipsFactory loads. The real engine is a device-level library that can't be
 * had. This one implements CGipsFactory's native methods over plain UDP and does no audio work:
 * it keeps each channel's state, binds the channel's RTP port, sends silent 20 ms RTP packets to
 * the address set by StartSend while sending and not on hold, counts the RTP it receives while
 * playing out, and reports both in the RTCP statistics string. SRTP and ARIA keys, volumes,
 * mute and the audio processing settings are kept as state only. Recording writes a WAV file
 * (PCM, 8 kHz, 16 bit, mono) of silence as long as the recording ran. The engine key that
 * CGipsFactory passes to Initialize is not looked at.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libGIPSVEAndroidJavaWrapper.so voiceengine.c -pthread
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define MAX_CHANNEL		2
#define FRAME_MS		20
#define FRAME_SAMPLES	160		/* 8 kHz */
#define REPORT_TICKS	250		/* one RTCP report interval: 5 s */

/* values for GetLastError */
#define VE_NOT_INITED			8001
#define VE_CHANNEL_NOT_VALID	8002
#define VE_INVALID_ARGUMENT		8003
#define VE_SOCKET_ERROR			8004
#define VE_FILE_ERROR			8005
#define VE_NO_FREE_CHANNEL		8006
#define VE_NOT_RECORDING		8007
#define VE_ALREADY_RECORDING	8008

typedef struct
{
	FILE			*fp;
	struct timespec	start;
} Recording;

typedef struct
{
	int			open;
	int			sock;
	int			rtpPort;

	int			sending;
	struct sockaddr_in	dest;
	int			payloadType;
	int			playing;
	int			inputMute;
	int			onHold;
	int			conference;
	int			vad, vadMode, vadDisableDtx;
	int			srtpSend, srtpRecv, ariaSend, ariaRecv;
	float		outputScale;
	int			cnPayloadType, netEqMode, netEqBgnMode;
	int			rxNs, rxNsMode;

	uint16_t	seq;
	uint32_t	timestamp, ssrc;
	uint32_t	packetsSent, bytesSent;

	uint32_t	packetsReceived, bytesReceived;
	int			haveRecv;
	uint16_t	baseSeq, maxSeq;
	uint32_t	cycles;
	double		jitter;
	int64_t		lastTransit;
	uint32_t	expectedPrior, receivedPrior;
	int			fractionLost;

	Recording	playoutRec;
} Channel;

static pthread_mutex_t	g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t		g_thread;
static int				g_init = 0;
static int				g_running = 0;
static int				g_lastError = 0;
static Channel			g_ch[MAX_CHANNEL];
static Recording		g_micRec;

static int	g_speakerVolume = 200, g_micVolume = 200, g_loudspeaker = 0;
static int	g_ns, g_nsMode, g_agc, g_agcMode, g_ec, g_ecMode, g_ecAesMode, g_ecAesAttn;
static int	g_aecmMode, g_cng;

static int fail(int iError)
{
	g_lastError = iError;
	return -1;
}

static int64_t now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (int64_t)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* ---- recording: silent PCM WAV, written out when the recording stops ---- */

static void put_le(unsigned char *p, uint32_t v, int n)
{
	int i;
	for (i = 0; i < n; i++) p[i] = (unsigned char)(v >> (8 * i));
}

static void put_be(unsigned char *p, uint32_t v, int n)
{
	int i;
	for (i = 0; i < n; i++) p[i] = (unsigned char)(v >> (8 * (n - 1 - i)));
}

static void wav_header(unsigned char h[44], uint32_t dataBytes)
{
	memcpy(h, "RIFF", 4);		put_le(h + 4, 36 + dataBytes, 4);
	memcpy(h + 8, "WAVEfmt ", 8);	put_le(h + 16, 16, 4);
	put_le(h + 20, 1, 2);		/* PCM */
	put_le(h + 22, 1, 2);		/* mono */
	put_le(h + 24, 8000, 4);
	put_le(h + 28, 16000, 4);	/* byte rate */
	put_le(h + 32, 2, 2);		/* block align */
	put_le(h + 34, 16, 2);		/* bits per sample */
	memcpy(h + 36, "data", 4);	put_le(h + 40, dataBytes, 4);
}

static int rec_start(Recording *r, const char *path)
{
	unsigned char h[44];

	if (r->fp != NULL) return fail(VE_ALREADY_RECORDING);
	r->fp = fopen(path, "wb");
	if (r->fp == NULL) return fail(VE_FILE_ERROR);
	wav_header(h, 0);
	fwrite(h, 1, sizeof(h), r->fp);
	fflush(r->fp);
	clock_gettime(CLOCK_MONOTONIC, &r->start);
	return 0;
}

static int rec_stop(Recording *r)
{
	static const unsigned char zero[FRAME_SAMPLES * 2];
	unsigned char h[44];
	struct timespec t;
	uint32_t frames, left;
	int iResult = 0;

	if (r->fp == NULL) return fail(VE_NOT_RECORDING);
	clock_gettime(CLOCK_MONOTONIC, &t);
	frames = (uint32_t)(((int64_t)(t.tv_sec - r->start.tv_sec) * 1000
			+ (t.tv_nsec - r->start.tv_nsec) / 1000000) * 8);
	for (left = frames * 2; left > 0; ) {
		uint32_t n = left < sizeof(zero) ? left : sizeof(zero);
		if (fwrite(zero, 1, n, r->fp) != n) { iResult = fail(VE_FILE_ERROR); break; }
		left -= n;
	}
	wav_header(h, frames * 2 - left);
	if (fseek(r->fp, 0, SEEK_SET) != 0 || fwrite(h, 1, sizeof(h), r->fp) != sizeof(h)) iResult = fail(VE_FILE_ERROR);
	if (fclose(r->fp) != 0) iResult = fail(VE_FILE_ERROR);
	r->fp = NULL;
	return iResult;
}

/* ---- media: silent RTP out, counted RTP in ---- */

static void send_frame(Channel *c)
{
	unsigned char pkt[12 + FRAME_SAMPLES];
	int iPayload, iFill;

	switch (c->payloadType) {
	case 0:  iPayload = FRAME_SAMPLES; iFill = 0xFF; break;	/* PCMU silence */
	case 8:  iPayload = FRAME_SAMPLES; iFill = 0xD5; break;	/* PCMA silence */
	case 18: iPayload = 20; iFill = 0; break;				/* G.729: 2 frames */
	default: iPayload = FRAME_SAMPLES; iFill = 0; break;
	}
	pkt[0] = 0x80;
	pkt[1] = (unsigned char)(c->payloadType & 0x7F);
	put_be(pkt + 2, c->seq, 2);
	put_be(pkt + 4, c->timestamp, 4);
	put_be(pkt + 8, c->ssrc, 4);
	memset(pkt + 12, iFill, iPayload);
	if (sendto(c->sock, pkt, 12 + iPayload, 0, (struct sockaddr *)&c->dest, sizeof(c->dest)) == 12 + iPayload) {
		c->packetsSent++;
		c->bytesSent += iPayload;
	}
	c->seq++;
	c->timestamp += FRAME_SAMPLES;
}

static uint32_t expected(Channel *c)
{
	return c->haveRecv ? c->cycles + c->maxSeq - c->baseSeq + 1 : 0;
}

/* Sequence and jitter bookkeeping after RFC 3550 A.1 and A.8, without probation. */
static void receive_frames(Channel *c)
{
	unsigned char pkt[2048];
	ssize_t n;

	while ((n = recv(c->sock, pkt, sizeof(pkt), 0)) >= 0) {
		uint16_t seq;
		uint32_t ts;
		int64_t transit;

		if (!c->playing || c->onHold || n < 12 || (pkt[0] >> 6) != 2) continue;
		seq = (uint16_t)((pkt[2] << 8) | pkt[3]);
		ts = ((uint32_t)pkt[4] << 24) | ((uint32_t)pkt[5] << 16) | ((uint32_t)pkt[6] << 8) | pkt[7];
		transit = now_ms() * 8 - ts;
		if (!c->haveRecv) {
			c->haveRecv = 1;
			c->baseSeq = c->maxSeq = seq;
			c->lastTransit = transit;
		} else {
			uint16_t delta = (uint16_t)(seq - c->maxSeq);
			int64_t d = transit - c->lastTransit;
			if (delta < 0x8000) {
				if (seq < c->maxSeq) c->cycles += 0x10000;
				c->maxSeq = seq;
			}
			c->lastTransit = transit;
			if (d < 0) d = -d;
			c->jitter += ((double)(uint32_t)d - c->jitter) / 16.0;
		}
		c->packetsReceived++;
		c->bytesReceived += (uint32_t)(n - 12);
	}
}

static void report_interval(Channel *c)
{
	uint32_t iExpected = expected(c) - c->expectedPrior;
	uint32_t iReceived = c->packetsReceived - c->receivedPrior;
	int iLost = (int)iExpected - (int)iReceived;

	c->expectedPrior = expected(c);
	c->receivedPrior = c->packetsReceived;
	c->fractionLost = (iExpected == 0 || iLost <= 0) ? 0 : (iLost << 8) / (int)iExpected;
}

static void *media_loop(void *arg)
{
	struct timespec next;
	unsigned int iTick = 0;
	int i;

	(void)arg;
	clock_gettime(CLOCK_MONOTONIC, &next);
	while (1) {
		pthread_mutex_lock(&g_lock);
		if (!g_running) {
			pthread_mutex_unlock(&g_lock);
			break;
		}
		iTick++;
		for (i = 0; i < MAX_CHANNEL; i++) {
			Channel *c = &g_ch[i];
			if (!c->open) continue;
			receive_frames(c);
			if (c->sending && !c->onHold) send_frame(c);
			if (iTick % REPORT_TICKS == 0) report_interval(c);
		}
		pthread_mutex_unlock(&g_lock);

		next.tv_nsec += FRAME_MS * 1000000L;
		if (next.tv_nsec >= 1000000000L) { next.tv_sec++; next.tv_nsec -= 1000000000L; }
		clock_nanosleep(CLOCK_MONOTONIC, TIMER_ABSTIME, &next, NULL);
	}
	return NULL;
}

static void close_channel(Channel *c)
{
	if (c->playoutRec.fp != NULL) rec_stop(&c->playoutRec);
	close(c->sock);
	memset(c, 0, sizeof(*c));
}

/* ---- JNI ---- */

#define JNI(name)	Java_com_prinelio_gips_CGipsFactory_GIPSVE_1##name
#define LOCK()		pthread_mutex_lock(&g_lock)
#define UNLOCK()	pthread_mutex_unlock(&g_lock)
#define CH_VALID(ch)	((ch) >= 0 && (ch) < MAX_CHANNEL && g_ch[(ch)].open)

/* The body runs under the lock with the channel checked; it leaves its result in iResult. */
#define CHANNEL_CALL(ch, body)								\
	int iResult = 0;										\
	LOCK();													\
	if (!CH_VALID(ch)) iResult = fail(VE_CHANNEL_NOT_VALID);	\
	else { Channel *c = &g_ch[(ch)]; (void)c; body; }		\
	UNLOCK();												\
	return iResult;

#define ENGINE_CALL(body)									\
	int iResult = 0;										\
	LOCK();													\
	if (!g_init) iResult = fail(VE_NOT_INITED);				\
	else { body; }											\
	UNLOCK();												\
	return iResult;

JNIEXPORT jboolean JNICALL Java_com_prinelio_gips_CGipsFactory_NativeInit(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL JNI(Initialize)(JNIEnv *env, jobject obj, jobject context, jint iFlag1, jint iFlag2, jint iFlag3, jstring strAuthKey, jboolean bFlag)
{
	int iResult = 0;

	LOCK();
	if (!g_init) {
		srand((unsigned int)time(NULL) ^ (unsigned int)getpid());
		g_running = 1;
		if (pthread_create(&g_thread, NULL, media_loop, NULL) != 0) {
			g_running = 0;
			iResult = fail(VE_SOCKET_ERROR);
		} else {
			g_init = 1;
			g_lastError = 0;
		}
	}
	UNLOCK();
	return iResult;
}

JNIEXPORT jint JNICALL JNI(Final)(JNIEnv *env, jobject obj)
{
	int i;

	LOCK();
	if (!g_init) {
		UNLOCK();
		return fail(VE_NOT_INITED);
	}
	g_running = 0;
	UNLOCK();
	pthread_join(g_thread, NULL);

	LOCK();
	for (i = 0; i < MAX_CHANNEL; i++) {
		if (g_ch[i].open) close_channel(&g_ch[i]);
	}
	if (g_micRec.fp != NULL) rec_stop(&g_micRec);
	g_init = 0;
	UNLOCK();
	return 0;
}

JNIEXPORT jint JNICALL JNI(OpenChannel)(JNIEnv *env, jobject obj, jint iRtpPort)
{
	struct sockaddr_in addr;
	int i, s;

	LOCK();
	if (!g_init) { UNLOCK(); return fail(VE_NOT_INITED); }
	if (iRtpPort <= 0 || iRtpPort > 65535) { UNLOCK(); return fail(VE_INVALID_ARGUMENT); }
	for (i = 0; i < MAX_CHANNEL && g_ch[i].open; i++)
		;
	if (i == MAX_CHANNEL) { UNLOCK(); return fail(VE_NO_FREE_CHANNEL); }

	s = socket(AF_INET, SOCK_DGRAM, 0);
	memset(&addr, 0, sizeof(addr));
	addr.sin_family = AF_INET;
	addr.sin_addr.s_addr = htonl(INADDR_ANY);
	addr.sin_port = htons((uint16_t)iRtpPort);
	if (s < 0 || bind(s, (struct sockaddr *)&addr, sizeof(addr)) != 0 || fcntl(s, F_SETFL, O_NONBLOCK) != 0) {
		if (s >= 0) close(s);
		UNLOCK();
		return fail(VE_SOCKET_ERROR);
	}

	memset(&g_ch[i], 0, sizeof(Channel));
	g_ch[i].open = 1;
	g_ch[i].sock = s;
	g_ch[i].rtpPort = iRtpPort;
	g_ch[i].outputScale = 1.0f;
	g_ch[i].ssrc = ((uint32_t)rand() << 16) ^ (uint32_t)rand();
	g_ch[i].seq = (uint16_t)rand();
	g_ch[i].timestamp = (uint32_t)rand();
	UNLOCK();
	return i;
}

JNIEXPORT jint JNICALL JNI(CloseChannel)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, close_channel(c))
}

JNIEXPORT jint JNICALL JNI(SetVADStatus)(JNIEnv *env, jobject obj, jint iChannel, jboolean bEnable, jint iMode, jboolean bDisableDtx)
{
	CHANNEL_CALL(iChannel, c->vad = bEnable; c->vadMode = iMode; c->vadDisableDtx = bDisableDtx)
}

JNIEXPORT jint JNICALL JNI(StartSend)(JNIEnv *env, jobject obj, jint iChannel, jstring strDestIp, jint iDestPort, jint iCodec)
{
	struct in_addr ip;
	const char *szIp;
	int bIpOk;

	if (strDestIp == NULL) {
		LOCK(); fail(VE_INVALID_ARGUMENT); UNLOCK();
		return -1;
	}
	szIp = (*env)->GetStringUTFChars(env, strDestIp, NULL);
	bIpOk = inet_pton(AF_INET, szIp, &ip) == 1;
	(*env)->ReleaseStringUTFChars(env, strDestIp, szIp);

	CHANNEL_CALL(iChannel,
		if (!bIpOk || iDestPort <= 0 || iDestPort > 65535 || iCodec < 0 || iCodec > 127) {
			iResult = fail(VE_INVALID_ARGUMENT);
		} else {
			c->dest.sin_family = AF_INET;
			c->dest.sin_addr = ip;
			c->dest.sin_port = htons((uint16_t)iDestPort);
			c->payloadType = iCodec;
			c->sending = 1;
		})
}

JNIEXPORT jint JNICALL JNI(StopSend)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, c->sending = 0)
}

JNIEXPORT jint JNICALL JNI(StartPlayout)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, c->playing = 1)
}

JNIEXPORT jint JNICALL JNI(StopPlayout)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, c->playing = 0)
}

static int start_recording(JNIEnv *env, Recording *r, jstring strFileName)
{
	const char *szPath;
	int iResult;

	if (strFileName == NULL) return fail(VE_INVALID_ARGUMENT);
	szPath = (*env)->GetStringUTFChars(env, strFileName, NULL);
	iResult = rec_start(r, szPath);
	(*env)->ReleaseStringUTFChars(env, strFileName, szPath);
	return iResult;
}

JNIEXPORT jint JNICALL JNI(StartRecordingMicrophone)(JNIEnv *env, jobject obj, jstring strFileName)
{
	ENGINE_CALL(iResult = start_recording(env, &g_micRec, strFileName))
}

JNIEXPORT jint JNICALL JNI(StopRecordingMicrophone)(JNIEnv *env, jobject obj)
{
	ENGINE_CALL(iResult = rec_stop(&g_micRec))
}

JNIEXPORT jint JNICALL JNI(StartRecordingPlayout)(JNIEnv *env, jobject obj, jint iChannel, jstring strFileName)
{
	CHANNEL_CALL(iChannel, iResult = start_recording(env, &c->playoutRec, strFileName))
}

JNIEXPORT jint JNICALL JNI(StopRecordingPlayout)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, iResult = rec_stop(&c->playoutRec))
}

JNIEXPORT jint JNICALL JNI(SendDtmf)(JNIEnv *env, jobject obj, jint iChannel, jstring strDtmf, jboolean bOutBand)
{
	const char *sz;
	int bOk;

	if (strDtmf == NULL) {
		LOCK(); fail(VE_INVALID_ARGUMENT); UNLOCK();
		return -1;
	}
	sz = (*env)->GetStringUTFChars(env, strDtmf, NULL);
	bOk = sz[0] != '\0' && strspn(sz, "0123456789*#ABCDabcd") == strlen(sz);
	(*env)->ReleaseStringUTFChars(env, strDtmf, sz);

	CHANNEL_CALL(iChannel, if (!bOk) iResult = fail(VE_INVALID_ARGUMENT))
}

JNIEXPORT jint JNICALL JNI(SetOnHoldStatus)(JNIEnv *env, jobject obj, jint iChannel, jboolean bEnable)
{
	CHANNEL_CALL(iChannel, c->onHold = bEnable)
}

JNIEXPORT jboolean JNICALL JNI(GetOnHoldStatus)(JNIEnv *env, jobject obj, jint iChannel)
{
	jboolean bHold;

	LOCK();
	bHold = CH_VALID(iChannel) && g_ch[iChannel].onHold;
	if (!CH_VALID(iChannel)) fail(VE_CHANNEL_NOT_VALID);
	UNLOCK();
	return bHold;
}

JNIEXPORT jint JNICALL JNI(SetConferenceStatus)(JNIEnv *env, jobject obj, jint iChannel, jboolean bEnable, jboolean bIncludeCSRCs, jboolean bIncludeVoiceLevel)
{
	CHANNEL_CALL(iChannel, c->conference = bEnable)
}

/* A key is accepted when it is not empty; it is kept as state only. */
static int key_given(JNIEnv *env, jstring strKey)
{
	return strKey != NULL && (*env)->GetStringUTFLength(env, strKey) > 0;
}

JNIEXPORT jint JNICALL JNI(EnableSRTPSend)(JNIEnv *env, jobject obj, jint iChannel, jstring strKey)
{
	int bKey = key_given(env, strKey);
	CHANNEL_CALL(iChannel, if (bKey) c->srtpSend = 1; else iResult = fail(VE_INVALID_ARGUMENT))
}

JNIEXPORT jint JNICALL JNI(DisableSRTPSend)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, c->srtpSend = 0; c->ariaSend = 0)
}

JNIEXPORT jint JNICALL JNI(EnableSRTPReceive)(JNIEnv *env, jobject obj, jint iChannel, jstring strKey)
{
	int bKey = key_given(env, strKey);
	CHANNEL_CALL(iChannel, if (bKey) c->srtpRecv = 1; else iResult = fail(VE_INVALID_ARGUMENT))
}

JNIEXPORT jint JNICALL JNI(DisableSRTPReceive)(JNIEnv *env, jobject obj, jint iChannel)
{
	CHANNEL_CALL(iChannel, c->srtpRecv = 0; c->ariaRecv = 0)
}

JNIEXPORT jint JNICALL JNI(EnableAriaSend)(JNIEnv *env, jobject obj, jint iChannel, jstring strKey)
{
	int bKey = key_given(env, strKey);
	CHANNEL_CALL(iChannel, if (bKey) c->ariaSend = 1; else iResult = fail(VE_INVALID_ARGUMENT))
}

JNIEXPORT jint JNICALL JNI(EnableAriaReceive)(JNIEnv *env, jobject obj, jint iChannel, jstring strKey)
{
	int bKey = key_given(env, strKey);
	CHANNEL_CALL(iChannel, if (bKey) c->ariaRecv = 1; else iResult = fail(VE_INVALID_ARGUMENT))
}

JNIEXPORT jint JNICALL JNI(SetSendCNPayloadType)(JNIEnv *env, jobject obj, jint iChannel, jint iPayloadType, jint iFrequency)
{
	CHANNEL_CALL(iChannel, c->cnPayloadType = iPayloadType)
}

JNIEXPORT jint JNICALL JNI(SetNetEQPlayoutMode)(JNIEnv *env, jobject obj, jint iChannel, jint iMode)
{
	CHANNEL_CALL(iChannel, c->netEqMode = iMode)
}

JNIEXPORT jint JNICALL JNI(SetNetEQBGNMode)(JNIEnv *env, jobject obj, jint iChannel, jint iMode)
{
	CHANNEL_CALL(iChannel, c->netEqBgnMode = iMode)
}

JNIEXPORT jboolean JNICALL JNI(GetInputMute)(JNIEnv *env, jobject obj, jint iChannel)
{
	jboolean bMute;

	LOCK();
	bMute = CH_VALID(iChannel) && g_ch[iChannel].inputMute;
	if (!CH_VALID(iChannel)) fail(VE_CHANNEL_NOT_VALID);
	UNLOCK();
	return bMute;
}

JNIEXPORT jint JNICALL JNI(GetLastError)(JNIEnv *env, jobject obj)
{
	int iError;

	LOCK();
	iError = g_lastError;
	UNLOCK();
	return iError;
}

JNIEXPORT jint JNICALL JNI(GetSpeakerVolume)(JNIEnv *env, jobject obj)
{
	ENGINE_CALL(iResult = g_speakerVolume)
}

JNIEXPORT jint JNICALL JNI(SetSpeakerVolume)(JNIEnv *env, jobject obj, jint nVolume)
{
	ENGINE_CALL(if (nVolume < 0 || nVolume > 255) iResult = fail(VE_INVALID_ARGUMENT); else g_speakerVolume = nVolume)
}

JNIEXPORT jint JNICALL JNI(GetMicVolume)(JNIEnv *env, jobject obj)
{
	ENGINE_CALL(iResult = g_micVolume)
}

JNIEXPORT jint JNICALL JNI(SetMicVolume)(JNIEnv *env, jobject obj, jint iVolume)
{
	ENGINE_CALL(if (iVolume < 0 || iVolume > 255) iResult = fail(VE_INVALID_ARGUMENT); else g_micVolume = iVolume)
}

JNIEXPORT jint JNICALL JNI(ResetAudioDevice)(JNIEnv *env, jobject obj)
{
	ENGINE_CALL((void)0)
}

JNIEXPORT jint JNICALL JNI(SetChannelOutputVolumeScaling)(JNIEnv *env, jobject obj, jint iChannel, jfloat fScale)
{
	CHANNEL_CALL(iChannel, if (fScale < 0.0f || fScale > 10.0f) iResult = fail(VE_INVALID_ARGUMENT); else c->outputScale = fScale)
}

JNIEXPORT jint JNICALL JNI(SetLoudspeakerStatus)(JNIEnv *env, jobject obj, jboolean bEnable)
{
	ENGINE_CALL(g_loudspeaker = bEnable)
}

/*
 * "channel, fractionLost, cumulativeLost, extendedMax, jitterSamples, rttMs, bytesSent,
 * packetsSent, bytesReceived, packetsReceived"; null when the channel is not open. No RTCP is
 * exchanged, so the round-trip time is 0.
 */
JNIEXPORT jstring JNICALL JNI(GetRTCPStatistics)(JNIEnv *env, jobject obj, jint iChannel)
{
	char szStat[256];
	Channel *c;
	int iLost;

	LOCK();
	if (!CH_VALID(iChannel)) {
		fail(VE_CHANNEL_NOT_VALID);
		UNLOCK();
		return NULL;
	}
	c = &g_ch[iChannel];
	iLost = (int)expected(c) - (int)c->packetsReceived;
	snprintf(szStat, sizeof(szStat), "%d, %d, %d, %d, %d, %d, %d, %d, %d, %d",
			iChannel, c->fractionLost, iLost > 0 ? iLost : 0,
			c->haveRecv ? (int)(c->cycles + c->maxSeq) : 0, (int)c->jitter, 0,
			(int)c->bytesSent, (int)c->packetsSent, (int)c->bytesReceived, (int)c->packetsReceived);
	UNLOCK();
	return (*env)->NewStringUTF(env, szStat);
}

JNIEXPORT jint JNICALL JNI(GetRTPStatistics)(JNIEnv *env, jobject obj, jint iChannel, jint x, jint y, jint z)
{
	CHANNEL_CALL(iChannel, (void)0)
}

JNIEXPORT jint JNICALL JNI(SetInputMute)(JNIEnv *env, jobject obj, jint iChannel, jboolean bEnable)
{
	CHANNEL_CALL(iChannel, c->inputMute = bEnable)
}

JNIEXPORT jint JNICALL JNI(SetNSStatus)(JNIEnv *env, jobject obj, jboolean bEnable, jint iMode)
{
	ENGINE_CALL(g_ns = bEnable; g_nsMode = iMode)
}

JNIEXPORT jint JNICALL JNI(SetAGCStatus)(JNIEnv *env, jobject obj, jboolean bEnable, jint iMode)
{
	ENGINE_CALL(g_agc = bEnable; g_agcMode = iMode)
}

JNIEXPORT jint JNICALL JNI(SetECStatus)(JNIEnv *env, jobject obj, jboolean bEnable, jint iMode, jint iAESMode, jint iAESAttn)
{
	ENGINE_CALL(g_ec = bEnable; g_ecMode = iMode; g_ecAesMode = iAESMode; g_ecAesAttn = iAESAttn)
}

JNIEXPORT jint JNICALL JNI(SetRxNSStatus)(JNIEnv *env, jobject obj, jint iChannel, jboolean bEnable, jint iMode)
{
	CHANNEL_CALL(iChannel, c->rxNs = bEnable; c->rxNsMode = iMode)
}

JNIEXPORT jint JNICALL JNI(SetAECMMode)(JNIEnv *env, jobject obj, jint iMode, jboolean bEnable)
{
	ENGINE_CALL(g_aecmMode = iMode; g_cng = bEnable)
}
