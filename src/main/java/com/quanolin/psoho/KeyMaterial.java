package com.quanolin.psoho;

import android.content.Context;

import java.util.Arrays;

/**
 * The device's AES-128 key and IV for the .xab files. Default.onCreate loads them once from the
 * device key and device id; they are static, so every later instance (AesCrypto makes one per
 * call) reads the same values. Both are cut or zero-padded to 16 bytes.
 */
public class KeyMaterial
{
	private static byte[] key = null;
	private static byte[] iv = null;

	public KeyMaterial(Context context)
	{
	}

	public void loadDeviceKey(byte[] deviceKey)
	{
		key = Arrays.copyOf(deviceKey, 16);
	}

	public void loadDeviceId(byte[] deviceId)
	{
		iv = Arrays.copyOf(deviceId, 16);
	}

	public byte[] getKey()
	{
		return key;
	}

	public byte[] getIv()
	{
		return iv;
	}
}
