/*
 * Stand-in native library for the VM's natives that this host's JVM lacks. It is loaded with
 * -agentpath:, so the JVM looks up the JNI entry points below for classes of any loader. Each
 * entry point forwards to a static method of a Java stand-in class in stubs/java/hoststub,
 * which does the work; an exception that method throws passes on to the Java caller.
 */
#include <jni.h>
#include <jvmti.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
	return JNI_OK;
}

/* Finds the static method name of the stand-in class cls; NULL with an exception pending if absent. */
static jmethodID stand_in(JNIEnv *env, const char *cls, const char *name, const char *sig, jclass *clazz) {
	*clazz = (*env)->FindClass(env, cls);
	return *clazz == NULL ? NULL : (*env)->GetStaticMethodID(env, *clazz, name, sig);
}

#define FORWARD(type, call, cls, name, sig, ...) \
	jclass clazz; \
	jmethodID method = stand_in(env, cls, name, sig, &clazz); \
	return method == NULL ? (type)0 : (*env)->call(env, clazz, method, ##__VA_ARGS__)

/* ---- com.ibm.jvm.packed.reflect.PackedField ---- */

#define PACKED "hoststub/PackedFieldNatives"

JNIEXPORT jlong JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_00024FieldData_fieldOffsetImpl(JNIEnv *env, jclass c, jobject field) {
	FORWARD(jlong, CallStaticLongMethod, PACKED, "fieldOffset", "(Ljava/lang/reflect/Field;)J", field);
}

JNIEXPORT jint JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_00024FieldData_arrayLengthImpl(JNIEnv *env, jclass c, jobject field) {
	FORWARD(jint, CallStaticIntMethod, PACKED, "arrayLength", "(Ljava/lang/reflect/Field;)I", field);
}

JNIEXPORT jobject JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_getDeclaredFieldImpl(JNIEnv *env, jclass c, jclass declaringClass, jstring name) {
	FORWARD(jobject, CallStaticObjectMethod, PACKED, "declaredField", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;", declaringClass, name);
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_getDeclaredFieldsImpl(JNIEnv *env, jclass c, jclass declaringClass) {
	FORWARD(jobjectArray, CallStaticObjectMethod, PACKED, "declaredFields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;", declaringClass);
}

JNIEXPORT jobject JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_getFieldImpl(JNIEnv *env, jclass c, jclass lookupClass, jstring name) {
	FORWARD(jobject, CallStaticObjectMethod, PACKED, "field", "(Ljava/lang/Class;Ljava/lang/String;)Ljava/lang/reflect/Field;", lookupClass, name);
}

JNIEXPORT jobjectArray JNICALL Java_com_ibm_jvm_packed_reflect_PackedField_getFieldsImpl(JNIEnv *env, jclass c, jclass lookupClass) {
	FORWARD(jobjectArray, CallStaticObjectMethod, PACKED, "fields", "(Ljava/lang/Class;)[Ljava/lang/reflect/Field;", lookupClass);
}

/* ---- com.ibm.jit.crypto.JITAESCryptInHardware: the AES unit ---- */

#define AES "hoststub/AESUnit"

JNIEXPORT jboolean JNICALL Java_com_ibm_jit_crypto_JITAESCryptInHardware_isAESSupportedByHardwareImpl(JNIEnv *env, jobject self) {
	FORWARD(jboolean, CallStaticBooleanMethod, AES, "isPresent", "()Z");
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jit_crypto_JITAESCryptInHardware_expandAESKeyInHardware(JNIEnv *env, jobject self,
		jbyteArray aeskey, jintArray key_enc_out, jint key_len) {
	FORWARD(jboolean, CallStaticBooleanMethod, AES, "expandKey", "([B[II)Z", aeskey, key_enc_out, key_len);
}

JNIEXPORT jboolean JNICALL Java_com_ibm_jit_crypto_JITAESCryptInHardware_doAESInHardware(JNIEnv *env, jobject self,
		jbyteArray input, jint inputOffset, jint inputLength, jbyteArray result, jint resultOffset,
		jintArray key_enc, jint keyLen, jboolean isEncrypt) {
	FORWARD(jboolean, CallStaticBooleanMethod, AES, "crypt", "([BII[BI[IIZ)Z",
			input, inputOffset, inputLength, result, resultOffset, key_enc, keyLen, isEncrypt);
}

/* ---- com.ibm.jit.crypto.JITFullHardwareCrypt: the z crypto unit ---- */

#define ZUNIT "hoststub/ZCryptoUnit"
#define QUERY_SIG "([B)V"
#define CIPHER_SIG "(Ljava/lang/String;[BII[BI[BI[BI)V"

static void query(JNIEnv *env, jbyteArray supported) {
	jclass clazz;
	jmethodID method = stand_in(env, ZUNIT, "query", QUERY_SIG, &clazz);
	if (method != NULL) {
		(*env)->CallStaticVoidMethod(env, clazz, method, supported);
	}
}

/* Arguments in the natives' order: input, length, output offset, output, input offset. */
static void cipher(JNIEnv *env, const char *mode, jbyteArray in, jint length, jint outOffset, jbyteArray out, jint inOffset,
		jbyteArray counters, jint countersSize, jbyteArray parameters, jint function) {
	jclass clazz;
	jmethodID method = stand_in(env, ZUNIT, "cipher", CIPHER_SIG, &clazz);
	jstring modeName = method == NULL ? NULL : (*env)->NewStringUTF(env, mode);
	if (modeName != NULL) {
		(*env)->CallStaticVoidMethod(env, clazz, method, modeName, in, length, outOffset, out, inOffset,
				counters, countersSize, parameters, function);
	}
}

#define Z_NATIVES(fn, mode) \
	JNIEXPORT void JNICALL Java_com_ibm_jit_crypto_JITFullHardwareCrypt_z_1##fn##_1supported(JNIEnv *env, jclass c, jbyteArray supported) { \
		query(env, supported); \
	} \
	JNIEXPORT void JNICALL Java_com_ibm_jit_crypto_JITFullHardwareCrypt_z_1##fn##_1native(JNIEnv *env, jclass c, \
			jbyteArray in, jint length, jint outOffset, jbyteArray out, jint inOffset, jbyteArray parameters, jint function) { \
		cipher(env, mode, in, length, outOffset, out, inOffset, NULL, 0, parameters, function); \
	}

Z_NATIVES(km, "ECB")
Z_NATIVES(kmc, "CBC")
Z_NATIVES(kmf, "CFB")
Z_NATIVES(kmo, "OFB")

JNIEXPORT void JNICALL Java_com_ibm_jit_crypto_JITFullHardwareCrypt_z_1kmctr_1supported(JNIEnv *env, jclass c, jbyteArray supported) {
	query(env, supported);
}

JNIEXPORT void JNICALL Java_com_ibm_jit_crypto_JITFullHardwareCrypt_z_1kmctr_1native(JNIEnv *env, jclass c,
		jbyteArray in, jint length, jint outOffset, jbyteArray out, jint inOffset,
		jbyteArray counters, jint countersSize, jbyteArray parameters, jint function) {
	cipher(env, "CTR", in, length, outOffset, out, inOffset, counters, countersSize, parameters, function);
}
