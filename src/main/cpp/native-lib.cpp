#include <jni.h>
#include <cctype>
#include <string>

// The keys of the caller's HASH_MAP and the form of the payment link stay out of the Java code.

// Percent-encodes the UTF-8 bytes of value: letters, digits and -_.~ stay.
static std::string percentEncode(JNIEnv *env, jstring value) {
    jmethodID getBytes = env->GetMethodID(env->GetObjectClass(value), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray bytes = (jbyteArray) env->CallObjectMethod(value, getBytes, env->NewStringUTF("UTF-8"));
    std::string raw(env->GetArrayLength(bytes), '\0');
    env->GetByteArrayRegion(bytes, 0, raw.size(), (jbyte *) &raw[0]);
    static const char hex[] = "0123456789ABCDEF";
    std::string out;
    for (unsigned char c : raw) {
        if ((c < 128 && isalnum(c)) || c == '-' || c == '_' || c == '.' || c == '~') {
            out += (char) c;
        } else {
            out += '%';
            out += hex[c >> 4];
            out += hex[c & 15];
        }
    }
    return out;
}

static std::string utf8(JNIEnv *env, jstring value) {
    const char *chars = env->GetStringUTFChars(value, nullptr);
    std::string result(chars);
    env->ReleaseStringUTFChars(value, chars);
    return result;
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_test_pg_secure_pgsdkv4_PaymentActivity_getParamA(JNIEnv *env, jobject) {
    return env->NewStringUTF("hostname");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_test_pg_secure_pgsdkv4_PaymentActivity_getParamB(JNIEnv *env, jobject) {
    return env->NewStringUTF("api_key");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_test_pg_secure_pgsdkv4_PaymentActivity_getParamC(JNIEnv *env, jobject) {
    return env->NewStringUTF("order_id");
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_test_pg_secure_pgsdkv4_PaymentActivity_getLink(JNIEnv *env, jobject, jstring hostname,
                                                        jstring apiKey, jstring orderId) {
    if (hostname == nullptr || apiKey == nullptr || orderId == nullptr) {
        env->ThrowNew(env->FindClass("java/lang/NullPointerException"),
                      "hostname, api_key and order_id are all required");
        return nullptr;
    }
    std::string link = utf8(env, hostname) + "/v2/paymentrequest?api_key=" +
                       percentEncode(env, apiKey) + "&order_id=" +
                       percentEncode(env, orderId);
    return env->NewStringUTF(link.c_str());
}
