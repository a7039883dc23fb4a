/*
 * Small working replacement for the native library AndroidOpensslAria that
 * com.prinelio.aria.CTlsFactory loads, written over the system's OpenSSL. The original library
 * can't be had. Init takes the client certificate with its chain (PEM text), the private key
 * (PEM text) and an OpenSSL cipher list; Connect opens a TCP connection, runs the TLS client
 * handshake and returns the socket descriptor, which Send, Recv, GetLocalPort and Close then
 * take. The server certificate is not verified. Recv returns the bytes read, -1 when its
 * time-out passes with no data and 0 when the connection is closed or broken.
 *
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux
 *        -o libAndroidOpensslAria.so tls.c -lssl -lcrypto -pthread
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#include <openssl/err.h>
#include <openssl/pem.h>
#include <openssl/ssl.h>

#define CONNECT_ERROR	-1
#define CONNECT_TIMEOUT	-2

typedef struct Conn
{
	int				fd;
	SSL				*ssl;
	int				refs;
	int				closed;
	pthread_mutex_t	lock;		/* one SSL call at a time: Send and Recv run on different threads */
	struct Conn		*next;
} Conn;

static pthread_mutex_t	g_lock = PTHREAD_MUTEX_INITIALIZER;
static SSL_CTX			*g_ctx = NULL;
static Conn				*g_conns = NULL;

static long long now_ms(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (long long)t.tv_sec * 1000 + t.tv_nsec / 1000000;
}

/* Waits for the socket as SSL asked; -1 waits without limit. Returns 0 on time-out. */
static int wait_ssl(int fd, int iSslError, int iTimeoutMs)
{
	struct pollfd p;
	int n;

	p.fd = fd;
	p.events = iSslError == SSL_ERROR_WANT_WRITE ? POLLOUT : POLLIN;
	do {
		n = poll(&p, 1, iTimeoutMs);
	} while (n < 0 && errno == EINTR);
	return n;
}

static Conn *get_conn(int fd)
{
	Conn *c;

	pthread_mutex_lock(&g_lock);
	for (c = g_conns; c != NULL && c->fd != fd; c = c->next)
		;
	if (c != NULL) c->refs++;
	pthread_mutex_unlock(&g_lock);
	return c;
}

/* The descriptor is closed only when no thread uses the connection any more. */
static void put_conn(Conn *c)
{
	int bFree;

	pthread_mutex_lock(&g_lock);
	bFree = --c->refs == 0 && c->closed;
	pthread_mutex_unlock(&g_lock);
	if (bFree) {
		SSL_free(c->ssl);
		close(c->fd);
		pthread_mutex_destroy(&c->lock);
		free(c);
	}
}

JNIEXPORT jboolean JNICALL Java_com_prinelio_aria_CTlsFactory_NativeInit(JNIEnv *env, jclass cls)
{
	return OPENSSL_init_ssl(0, NULL) == 1 ? JNI_TRUE : JNI_FALSE;
}

/* Certificate text: the client certificate first, then its chain. */
JNIEXPORT jboolean JNICALL Java_com_prinelio_aria_CTlsFactory_Init(JNIEnv *env, jclass cls, jstring strCert, jstring strKey, jstring strCiphers)
{
	const char *szCert, *szKey, *szCiphers;
	SSL_CTX *ctx;
	BIO *bio;
	X509 *x;
	EVP_PKEY *key = NULL;
	int bOk;

	if (strCert == NULL || strKey == NULL || strCiphers == NULL) return JNI_FALSE;
	szCert = (*env)->GetStringUTFChars(env, strCert, NULL);
	szKey = (*env)->GetStringUTFChars(env, strKey, NULL);
	szCiphers = (*env)->GetStringUTFChars(env, strCiphers, NULL);

	ctx = SSL_CTX_new(TLS_client_method());
	bOk = ctx != NULL && SSL_CTX_set_cipher_list(ctx, szCiphers) == 1;

	bio = BIO_new_mem_buf(szCert, -1);
	x = bOk ? PEM_read_bio_X509(bio, NULL, NULL, NULL) : NULL;
	bOk = x != NULL && SSL_CTX_use_certificate(ctx, x) == 1;
	X509_free(x);
	while (bOk && (x = PEM_read_bio_X509(bio, NULL, NULL, NULL)) != NULL) {
		bOk = SSL_CTX_add0_chain_cert(ctx, x) == 1;
		if (!bOk) X509_free(x);
	}
	BIO_free(bio);

	if (bOk) {
		bio = BIO_new_mem_buf(szKey, -1);
		key = PEM_read_bio_PrivateKey(bio, NULL, NULL, NULL);
		BIO_free(bio);
		bOk = key != NULL && SSL_CTX_use_PrivateKey(ctx, key) == 1 && SSL_CTX_check_private_key(ctx) == 1;
		EVP_PKEY_free(key);
	}
	ERR_clear_error();

	(*env)->ReleaseStringUTFChars(env, strCert, szCert);
	(*env)->ReleaseStringUTFChars(env, strKey, szKey);
	(*env)->ReleaseStringUTFChars(env, strCiphers, szCiphers);

	if (!bOk) {
		SSL_CTX_free(ctx);
		return JNI_FALSE;
	}
	SSL_CTX_set_verify(ctx, SSL_VERIFY_NONE, NULL);
	pthread_mutex_lock(&g_lock);
	SSL_CTX_free(g_ctx);
	g_ctx = ctx;
	pthread_mutex_unlock(&g_lock);
	return JNI_TRUE;
}

/* Returns the descriptor, CONNECT_TIMEOUT when the time-out passed, CONNECT_ERROR otherwise. */
JNIEXPORT jint JNICALL Java_com_prinelio_aria_CTlsFactory_Connect(JNIEnv *env, jclass cls, jstring strIp, jint iPort, jint iTimeout)
{
	struct addrinfo hints, *res = NULL;
	char szPort[16];
	const char *szHost;
	long long lEnd = now_ms() + (iTimeout > 0 ? iTimeout : 0);
	int fd = -1, n, iErr = 0, iResult = CONNECT_ERROR;
	socklen_t len = sizeof(iErr);
	SSL *ssl = NULL;
	Conn *c;

	if (strIp == NULL) return CONNECT_ERROR;
	pthread_mutex_lock(&g_lock);
	ssl = g_ctx != NULL ? SSL_new(g_ctx) : NULL;
	pthread_mutex_unlock(&g_lock);
	if (ssl == NULL) return CONNECT_ERROR;

	memset(&hints, 0, sizeof(hints));
	hints.ai_family = AF_UNSPEC;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(szPort, sizeof(szPort), "%d", iPort);
	szHost = (*env)->GetStringUTFChars(env, strIp, NULL);
	n = getaddrinfo(szHost, szPort, &hints, &res);
	(*env)->ReleaseStringUTFChars(env, strIp, szHost);
	if (n != 0) goto fail;

	fd = socket(res->ai_family, SOCK_STREAM, 0);
	if (fd < 0 || fcntl(fd, F_SETFL, O_NONBLOCK) != 0) goto fail;
	if (connect(fd, res->ai_addr, res->ai_addrlen) != 0) {
		if (errno != EINPROGRESS) goto fail;
		n = wait_ssl(fd, SSL_ERROR_WANT_WRITE, iTimeout > 0 ? (int)(lEnd - now_ms()) : -1);
		if (n == 0) { iResult = CONNECT_TIMEOUT; goto fail; }
		if (n < 0 || getsockopt(fd, SOL_SOCKET, SO_ERROR, &iErr, &len) != 0 || iErr != 0) goto fail;
	}

	SSL_set_fd(ssl, fd);
	while ((n = SSL_connect(ssl)) != 1) {
		int iSslError = SSL_get_error(ssl, n);
		long long lLeft = lEnd - now_ms();
		if (iSslError != SSL_ERROR_WANT_READ && iSslError != SSL_ERROR_WANT_WRITE) goto fail;
		if (iTimeout > 0 && lLeft <= 0) { iResult = CONNECT_TIMEOUT; goto fail; }
		n = wait_ssl(fd, iSslError, iTimeout > 0 ? (int)lLeft : -1);
		if (n == 0) { iResult = CONNECT_TIMEOUT; goto fail; }
		if (n < 0) goto fail;
	}
	freeaddrinfo(res);

	c = calloc(1, sizeof(Conn));
	c->fd = fd;
	c->ssl = ssl;
	pthread_mutex_init(&c->lock, NULL);
	pthread_mutex_lock(&g_lock);
	c->next = g_conns;
	g_conns = c;
	pthread_mutex_unlock(&g_lock);
	return fd;

fail:
	ERR_clear_error();
	if (res != NULL) freeaddrinfo(res);
	SSL_free(ssl);
	if (fd >= 0) close(fd);
	return iResult;
}

/* Returns the whole length once all of it is written, -1 on failure. */
JNIEXPORT jint JNICALL Java_com_prinelio_aria_CTlsFactory_Send(JNIEnv *env, jclass cls, jint iSocket, jbyteArray buffer)
{
	Conn *c = get_conn(iSocket);
	jsize iLen;
	jbyte *buf;
	int n, iSslError, iResult = -1;

	if (c == NULL || buffer == NULL) {
		if (c != NULL) put_conn(c);
		return -1;
	}
	iLen = (*env)->GetArrayLength(env, buffer);
	buf = malloc(iLen > 0 ? iLen : 1);
	(*env)->GetByteArrayRegion(env, buffer, 0, iLen, buf);
	if (iLen == 0) iResult = 0;
	while (iLen > 0 && !c->closed) {
		pthread_mutex_lock(&c->lock);
		n = SSL_write(c->ssl, buf, iLen);
		iSslError = SSL_get_error(c->ssl, n);
		pthread_mutex_unlock(&c->lock);
		if (n > 0) {
			iResult = n;
			break;
		}
		if ((iSslError != SSL_ERROR_WANT_READ && iSslError != SSL_ERROR_WANT_WRITE)
				|| wait_ssl(c->fd, iSslError, 100) < 0) {
			break;
		}
	}
	ERR_clear_error();
	free(buf);
	put_conn(c);
	return iResult;
}

JNIEXPORT jint JNICALL Java_com_prinelio_aria_CTlsFactory_Recv(JNIEnv *env, jclass cls, jint iSocket, jbyteArray buffer, jint iTimeout)
{
	Conn *c = get_conn(iSocket);
	long long lEnd = now_ms() + iTimeout;
	jsize iLen;
	jbyte *buf;
	int n, iSslError, iResult = 0;

	if (c == NULL || buffer == NULL) {
		if (c != NULL) put_conn(c);
		return 0;
	}
	iLen = (*env)->GetArrayLength(env, buffer);
	buf = malloc(iLen > 0 ? iLen : 1);
	while (iLen > 0 && !c->closed) {
		pthread_mutex_lock(&c->lock);
		n = SSL_read(c->ssl, buf, iLen);
		iSslError = SSL_get_error(c->ssl, n);
		pthread_mutex_unlock(&c->lock);
		if (n > 0) {
			(*env)->SetByteArrayRegion(env, buffer, 0, n, buf);
			iResult = n;
			break;
		}
		if (iSslError != SSL_ERROR_WANT_READ && iSslError != SSL_ERROR_WANT_WRITE) break;
		if (iTimeout > 0 && now_ms() >= lEnd) {
			iResult = -1;
			break;
		}
		n = wait_ssl(c->fd, iSslError, iTimeout > 0 ? (int)(lEnd - now_ms()) : -1);
		if (n == 0) {
			iResult = -1;
			break;
		}
		if (n < 0) break;
	}
	ERR_clear_error();
	free(buf);
	put_conn(c);
	return iResult;
}

JNIEXPORT jint JNICALL Java_com_prinelio_aria_CTlsFactory_GetLocalPort(JNIEnv *env, jclass cls, jint iSocket)
{
	struct sockaddr_storage addr;
	socklen_t len = sizeof(addr);

	if (getsockname(iSocket, (struct sockaddr *)&addr, &len) != 0) return -1;
	if (addr.ss_family == AF_INET6) return ntohs(((struct sockaddr_in6 *)&addr)->sin6_port);
	return ntohs(((struct sockaddr_in *)&addr)->sin_port);
}

/* Sends the TLS close notify and wakes a Recv waiting on the connection. */
JNIEXPORT jint JNICALL Java_com_prinelio_aria_CTlsFactory_Close(JNIEnv *env, jclass cls, jint iSocket)
{
	Conn *c, **pp;

	pthread_mutex_lock(&g_lock);
	for (pp = &g_conns; *pp != NULL && (*pp)->fd != iSocket; pp = &(*pp)->next)
		;
	c = *pp;
	if (c != NULL) {
		*pp = c->next;
		c->closed = 1;
		c->refs++;
	}
	pthread_mutex_unlock(&g_lock);
	if (c == NULL) return -1;

	pthread_mutex_lock(&c->lock);
	SSL_shutdown(c->ssl);
	pthread_mutex_unlock(&c->lock);
	ERR_clear_error();
	shutdown(c->fd, SHUT_RDWR);
	put_conn(c);
	return 0;
}
