/*
 * Plain stand-in of libUSB (the JNI library of DalmeTix.USB.Native) for a machine without the USB devices.
 *
 * UsbReset(path) stands for the USBDEVFS_RESET ioctl on a usbfs node /dev/bus/usb/BBB/DDD. The stand-in keeps the
 * nodes that are present and how often each was reset; a reset of a present node succeeds (0), any other path
 * fails (-1), as open() of a missing node would.
 *
 * Setting (environment variable): USB_STUB_DEVICES  comma separated usbfs nodes that are present; unset: every
 * well-formed /dev/bus/usb/BBB/DDD node is present.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_DEVICES 64

typedef struct {
    char path[64];
    int resets;
} Device;

static Device Devices[MAX_DEVICES];
static int DeviceCount;
static pthread_mutex_t Lock = PTHREAD_MUTEX_INITIALIZER;

static int IsPresent(const char *path)
{
    unsigned bus, device;
    char rest;
    const char *list = getenv("USB_STUB_DEVICES");
    if (list == NULL)
        return sscanf(path, "/dev/bus/usb/%3u/%3u%c", &bus, &device, &rest) == 2 && strlen(path) == 20;
    size_t length = strlen(path);
    for (const char *at = strstr(list, path); at != NULL; at = strstr(at + 1, path))
        if ((at == list || at[-1] == ',') && (at[length] == 0 || at[length] == ','))
            return length > 0;
    return 0;
}

JNIEXPORT jint JNICALL Java_DalmeTix_USB_Native_UsbReset(JNIEnv *env, jclass cls, jstring targetName)
{
    (void)cls;
    const char *path = (*env)->GetStringUTFChars(env, targetName, NULL);
    int result = -1;
    pthread_mutex_lock(&Lock);
    if (IsPresent(path)) {
        int i;
        for (i = 0; i < DeviceCount && strcmp(Devices[i].path, path) != 0; i++)
            ;
        if (i == DeviceCount && DeviceCount < MAX_DEVICES)
            snprintf(Devices[DeviceCount++].path, sizeof Devices[0].path, "%s", path);
        if (i < DeviceCount) {
            Devices[i].resets++;
            result = 0;
        }
    }
    pthread_mutex_unlock(&Lock);
    (*env)->ReleaseStringUTFChars(env, targetName, path);
    return result;
}
