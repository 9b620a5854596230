/*
 * Plain stand-in of libGPIO (JNI side of DalmeTix.GPIO.Native) for a machine without the unit's GPIO board
 * (USB device 0xA71A:0xF320). It keeps the board's state and answers the 16-byte commands GPIOMediator sends:
 *
 *   command: [0]='G' [1]='C' [3]=1 [4]=type [5]=feature [6..]=arguments
 *     type 3  GET_FEATURE, feature 0x0F service (hard-reset) button  -> reply[6] = 1 if pressed
 *     type 4  SET_FEATURE, feature 0x0E unit ready    [6]=flag
 *                          feature 0x10 channel power  [6]=channel [7]=on
 *                          feature 0x11 channel LEDs   [6]=channel [7]=bits to clear [8]=bits to set (2 = operation LED)
 *     type 12 UNIT_STATE -> reply[6] bit 0 = write protect of the source, [7] = power bit per channel,
 *                           [8] = unit ready, [9] = check circuit, [10..13] = LED bits of channels 0..3
 *   The reply is the command with those bytes filled in; BulkRead hands it back framed for
 *   Communication.BinaryDataFormatter: int32 LE length, the bytes, int32 LE result (bytes read, or a negative error).
 *
 * The switches and buttons of the unit are inputs: their state at power-up comes from the environment
 * (GPIO_STUB_WRITE_PROTECT=1, GPIO_STUB_HARD_RESET=1, GPIO_STUB_CHECK_CIRCUIT=n), and during a run it can be changed
 * through the stand-in's panel endpoint 0x0F, which the real board does not have:
 *   BulkWrite(endpoint 0x0F, {'S','P', item, value}) with item 1 = write-protect switch, 2 = hard-reset button,
 *   3 = check circuit, 4 = cut the next <value> replies short (6 bytes: the header only).
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define VENDOR_ID 0xA71A
#define PRODUCT_ID 0xF320
#define WRITE_ENDPOINT 0x01
#define READ_ENDPOINT 0x81
#define PANEL_ENDPOINT 0x0F
#define COMMAND_SIZE 16
#define CHANNEL_COUNT 4
#define SHORT_REPLY_SIZE 6

#define ERROR_IO (-1)
#define ERROR_NOT_FOUND (-5)
#define ERROR_TIMEOUT (-7)

static pthread_mutex_t __Lock = PTHREAD_MUTEX_INITIALIZER;

static int __Booted;
static int __IsOpen;
static unsigned char __Power;                  /* bit n: channel n powered */
static unsigned char __Leds[CHANNEL_COUNT];    /* LED bits per channel */
static unsigned char __UnitReady;
static unsigned char __WriteProtect;           /* write-protect switch of the source */
static unsigned char __HardResetButton;
static unsigned char __CheckCircuit;
static int __ShortReplies;

static unsigned char __Reply[COMMAND_SIZE];
static int __IsReplyPending;

static unsigned char EnvByte(const char *name)
{
    const char *value = getenv(name);
    return value == NULL ? 0 : (unsigned char) strtol(value, NULL, 0);
}

static void Boot(void)
{
    if (__Booted)
        return;
    __WriteProtect = EnvByte("GPIO_STUB_WRITE_PROTECT") ? 1 : 0;
    __HardResetButton = EnvByte("GPIO_STUB_HARD_RESET") ? 1 : 0;
    __CheckCircuit = EnvByte("GPIO_STUB_CHECK_CIRCUIT");
    __Booted = 1;
}

/* Applies one command and prepares its reply; returns 0, or -1 if the board does not take it. */
static int RunCommand(const unsigned char *cmd)
{
    int channel = cmd[6];

    if (cmd[0] != 'G' || cmd[1] != 'C')
        return -1;
    memcpy(__Reply, cmd, COMMAND_SIZE);
    switch (cmd[4])
    {
    case 3:
        if (cmd[5] != 0x0F)
            return -1;
        __Reply[6] = __HardResetButton;
        break;
    case 4:
        if (cmd[5] == 0x0E)
            __UnitReady = cmd[6] ? 1 : 0;
        else if (cmd[5] == 0x10 && channel < CHANNEL_COUNT)
            __Power = cmd[7] == 1 ? (__Power | (1 << channel)) : (__Power & ~(1 << channel));
        else if (cmd[5] == 0x11 && channel < CHANNEL_COUNT)
            __Leds[channel] = (__Leds[channel] & ~cmd[7]) | cmd[8];
        else
            return -1;
        break;
    case 12:
        __Reply[6] = __WriteProtect & 1;
        __Reply[7] = __Power;
        __Reply[8] = __UnitReady;
        __Reply[9] = __CheckCircuit;
        memcpy(&__Reply[10], __Leds, CHANNEL_COUNT);
        break;
    default:
        return -1;
    }
    __IsReplyPending = 1;
    return 0;
}

static int RunPanel(const unsigned char *cmd)
{
    if (cmd[0] != 'S' || cmd[1] != 'P')
        return -1;
    switch (cmd[2])
    {
    case 1: __WriteProtect = cmd[3] ? 1 : 0; return 0;
    case 2: __HardResetButton = cmd[3] ? 1 : 0; return 0;
    case 3: __CheckCircuit = cmd[3]; return 0;
    case 4: __ShortReplies = cmd[3]; return 0;
    default: return -1;
    }
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_Initialize(JNIEnv *env, jclass cls, jint productId, jint vendorId)
{
    if (productId != PRODUCT_ID || vendorId != VENDOR_ID)
        return ERROR_NOT_FOUND;
    pthread_mutex_lock(&__Lock);
    Boot();
    __IsOpen = 1;
    __IsReplyPending = 0;
    pthread_mutex_unlock(&__Lock);
    return 0;
}

JNIEXPORT void JNICALL Java_DalmeTix_GPIO_Native_Close(JNIEnv *env, jclass cls, jint productId)
{
    if (productId != PRODUCT_ID)
        return;
    pthread_mutex_lock(&__Lock);
    __IsOpen = 0;
    __IsReplyPending = 0;
    pthread_mutex_unlock(&__Lock);
}

JNIEXPORT jint JNICALL Java_DalmeTix_GPIO_Native_BulkWrite(JNIEnv *env, jclass cls, jint productId, jint endPoint,
    jbyteArray bytes, jint size, jint timeOut)
{
    unsigned char cmd[COMMAND_SIZE];
    int result = ERROR_IO;

    if (bytes == NULL || size < COMMAND_SIZE || (*env)->GetArrayLength(env, bytes) < COMMAND_SIZE)
        return ERROR_IO;
    (*env)->GetByteArrayRegion(env, bytes, 0, COMMAND_SIZE, (jbyte *) cmd);

    pthread_mutex_lock(&__Lock);
    if (__IsOpen && productId == PRODUCT_ID)
    {
        if (endPoint == WRITE_ENDPOINT && RunCommand(cmd) == 0)
            result = size;
        else if (endPoint == PANEL_ENDPOINT && RunPanel(cmd) == 0)
            result = size;
    }
    pthread_mutex_unlock(&__Lock);
    return result;
}

static void PutInt(unsigned char *to, int value)
{
    to[0] = value & 0xFF;
    to[1] = (value >> 8) & 0xFF;
    to[2] = (value >> 16) & 0xFF;
    to[3] = (value >> 24) & 0xFF;
}

JNIEXPORT jbyteArray JNICALL Java_DalmeTix_GPIO_Native_BulkRead(JNIEnv *env, jclass cls, jint productId, jint endPoint,
    jbyteArray bytes, jint size, jint timeOut)
{
    unsigned char framed[4 + COMMAND_SIZE + 4];
    int count = 0;
    int result;
    jbyteArray answer;

    pthread_mutex_lock(&__Lock);
    if (!__IsOpen || productId != PRODUCT_ID || endPoint != READ_ENDPOINT)
        result = ERROR_IO;
    else if (!__IsReplyPending)
        result = ERROR_TIMEOUT;
    else
    {
        count = size < COMMAND_SIZE ? (size < 0 ? 0 : size) : COMMAND_SIZE;
        if (__ShortReplies > 0 && count > SHORT_REPLY_SIZE)
        {
            count = SHORT_REPLY_SIZE;
            __ShortReplies--;
        }
        memcpy(&framed[4], __Reply, count);
        __IsReplyPending = 0;
        result = count;
    }
    pthread_mutex_unlock(&__Lock);

    PutInt(framed, count);
    PutInt(&framed[4 + count], result);
    answer = (*env)->NewByteArray(env, 4 + count + 4);
    if (answer != NULL)
        (*env)->SetByteArrayRegion(env, answer, 0, 4 + count + 4, (jbyte *) framed);
    return answer;
}
