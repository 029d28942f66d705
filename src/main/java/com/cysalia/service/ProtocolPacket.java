package com.cysalia.service;

import com.cysalia.domain.Device;

import java.io.Serializable;

/**
 * Пакет протокола обмена между говорилками.
 * 
 * 
 */
public class ProtocolPacket implements Serializable {
	/**
	 * A fixed serialVersionUID keeps serialized packets readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = -816980910051300220L;

	/**
	 * Тип пакета.
	 */
	public enum Type {
		/**
		 * Запрос на информацию о подключении.
		 */
		PPTYPE_ASK_CONNECTION_INFO,
		/**
		 * Ответ на запрос о подключении.
		 */
		PPTYPE_REPLY_CONNECTION_INFO,
		/**
		 * Запрос приглашения.
		 */
		PPTYPE_ASK_INVITATION,
		/**
		 * Выдача приглашения.
		 */
		PPTYPE_GIVE_INVITATION,
		/**
		 * Отказ в приглашении.
		 */
		PPTYPE_DENY_INVITATION,
		/**
		 * Аудиоданные.
		 */
		PPTYPE_AUDIO_DATA,
		/**
		 * Пакет, означающий, что инициатор разговора закончил.
		 */
		PPTYPE_AUDIO_DATA_STOP,
		/**
		 * Оповестить, что канал закрыт.
		 */
		PPTYPE_CHANNEL_CLOSE,
		/**
		 * Список пользователей.
		 */
		PPTYPE_USER_LIST,
		/**
		 * PPTYPE_PING/PPTYPE_PING_ANSWER - запрос связи и ответ на него.
		 */
		PPTYPE_PING, PPTYPE_PING_ANSWER,
		/**
		 * Сигнал бедствия!
		 */
		PPTYPE_SOS,
		/**
		 * Начало долгого разговора
		 */
		PPTYPE_START_LONG_TALKING,
		/**
		 * Конец долгого разговора.
		 */
		PPTYPE_STOP_LONG_TALKING,
		/**
		 * Удалилось устройство.
		 */
		PPTYPE_USER_DISCONNECTED
	}

	/**
	 * Тип пакета.
	 */
	private Type type;

	/**
	 * Девайс отоправителя
	 */
	private Device device;

	/**
	 * Содержимое пакета, например аудиоданные.
	 */
	private Object content;

	/**
	 * Конструктор требует только тип пакета и устройство отправки.
	 * 
	 * @param type тип пакета
	 * @param device девайс отправителя
	 */
	public ProtocolPacket(Type type, Device device) {
		// content starts as null. In the talkie service only audio packets set it, always to a
		// short[].
		this.type = type;
		this.device = device;
	}

	public Object getContent() {
		return content;
	}

	/**
	 * Девайс отправки (когда пакет отсылается, в нём должен быть **твой**
	 * девайс.
	 * 
	 * @return девайс отправителя
	 */
	public Device getDevice() {
		return device;
	}

	/**
	 * Тип пакета.
	 * 
	 * @return тип
	 */
	public Type getType() {
		return type;
	}

	/**
	 * Содержимое пакета.
	 * 
	 * @param content содержимое
	 */
	public void setContent(Object content) {
		// AbstractTalkieService casts audio content to short[], so audio packets must carry that
		// type.
		this.content = content;
	}

	@Override public String toString() {
		// content is left out so audio samples do not end up in logs.
		return "ProtocolPacket [device=" + device + ", type=" + type + "]";
	}

}
