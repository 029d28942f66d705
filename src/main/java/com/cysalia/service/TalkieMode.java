package com.cysalia.service;

/**
 * LONG_TALK_INNER changes how the service treats incoming audio stop packets and the
 * incoming-audio timeout.
 */
public enum TalkieMode {
	/**
	 * Обычный разговор 
	 */
	SIMPLE,
	/**
	 * Долгое сообщение, исходящее от тебя
	 */
	LONG_TALK_OUTER,
	/*
	 * Долгое сообщение, исходящее от другого (тебе только слушать)
	 */
	LONG_TALK_INNER
}
