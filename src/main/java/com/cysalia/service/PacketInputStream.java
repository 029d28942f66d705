/*
 * Deserializes protocol packets that arrive from other devices, and loads only the classes whose
 * names are in a fixed set. The ObjectInputStream constructor reads the stream header. Each
 * readObject call then passes every class descriptor through resolveClass before that class is
 * loaded, so a packet naming any other class fails as a whole.
 */
package com.cysalia.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Читает пакеты протокола от других говорилок: только классы, из которых пакет состоит
 * (устройство, список устройств, число, аудиоданные); любой другой класс отвергается.
 */
public class PacketInputStream extends ObjectInputStream {

	/**
	 * Names are matched exactly in their binary form. Nested enums therefore appear with a dollar
	 * sign, and the byte and short arrays that carry audio appear as "[B" and "[S".
	 */
	private static final Set<String> PACKET_CLASSES = new HashSet<>(Arrays.asList(
			"com.cysalia.service.ProtocolPacket", "com.cysalia.service.ProtocolPacket$Type",
			"com.cysalia.domain.Device", "com.cysalia.domain.AbstractDomainObject",
			"com.cysalia.domain.Device$Type", "com.cysalia.domain.Device$HardType",
			"java.lang.Enum", "java.lang.Number", "java.lang.Integer", "java.util.Date", "java.util.HashSet",
			"java.net.InetAddress", "java.net.Inet4Address", "java.net.Inet6Address", "[B", "[S"));

	public PacketInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		if (!PACKET_CLASSES.contains(desc.getName())) {
			// The exception ends the current readObject call, so the caller gets no partial
			// packet.
			throw new InvalidClassException(desc.getName(), "not a protocol packet class");
		}
		return super.resolveClass(desc);
	}
}
