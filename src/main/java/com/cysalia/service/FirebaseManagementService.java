package com.cysalia.service;

import android.content.Context;

import com.cysalia.domain.FirebaseMessage;
import com.cysalia.domain.FirebaseRoom;
import com.cysalia.persistence.FirebaseMessageDao;
import com.cysalia.persistence.FirebaseRoomDao;

import java.util.Date;
import java.util.List;

/**
 * Сервис работы с БД Firebase.
 *
 */
public class FirebaseManagementService {
    /**
     * Время, через которое сообщения считаются устаревшими.
     */
    private static final int MESSAGE_OLD_PERIOD = 5 * 60 * 1000;

    private static FirebaseManagementService instance;

    /**
     * Операции с таблицей сообщений.
     */
    private FirebaseMessageDao firebaseMessageDao;

    /**
     * Операции с таблицей комнат.
     */
    private FirebaseRoomDao firebaseRoomDao;

    /**
     * The constructor is public, so instances besides the one from getInstance can be created.
     */
    public FirebaseManagementService(Context context) {
        super();
        firebaseMessageDao = new FirebaseMessageDao(context);
        firebaseRoomDao = new FirebaseRoomDao(context);
    }

    /**
     * Получить экземпляр сервиса.
     * @param context контекст.
     * @return экземпляр.
     */
    public static FirebaseManagementService getInstance(Context context) {
        // Same lazy single-instance pattern as DeviceManagementService. Only the first caller's
        // context is used.
        if (instance != null) {
            return instance;
        } else {
            synchronized (FirebaseManagementService.class) {
                if (instance != null) {
                    return instance;
                } else {
                    instance = new FirebaseManagementService(context);
                    return instance;
                }
            }
        }
    }

    /**
     * Сохранить путь к сообщению в БД вместе с текущим временем.
     * @param messagePath путь сообщения
     */
    public void saveFirebaseMessage(String messagePath) {
        // Stores the current wall-clock time in milliseconds, which getOldMessages compares
        // against.
        FirebaseMessage fm = new FirebaseMessage(messagePath, new Date().getTime());
        firebaseMessageDao.save(fm);
    }

    /**
     * Получить сообщения, которые находятся дольше, чем
     * MESSAGE_OLD_PERIOD времени в БД.
     * @return устаревшие сообщения.
     */
    public List<FirebaseMessage> getOldMessages() {
        // The cutoff is now minus 5*60*1000 = 300000 ms. For example, at time 1,000,000 ms the
        // cutoff passed is 700,000 ms.
        return firebaseMessageDao.getMessagesByOlder(
                new Date().getTime() - MESSAGE_OLD_PERIOD);
    }

    /**
     * Удалить сообщение из БД
     * @param message сообщение из БД
     */
    public void delete(FirebaseMessage message) {
        firebaseMessageDao.delete(message);
    }

    /**
     * создать комнату в БД с именем roomName. Если такая уже существует,
     * вернуть её.
     * @param roomName имя комнаты.
     * @param nick его никнейм.
     * @return Созданная или имеющаяся комната.
     */
    public FirebaseRoom createRoom(String roomName, String nick) {
        // An existing room is returned unchanged. Unlike saveRoom, its nick and last-connection
        // time are not updated. A new room starts with a null id and is replaced by what the DAO
        // save returns.
        FirebaseRoom room = firebaseRoomDao.getByName(roomName);
        if (room == null) {
            room = new FirebaseRoom(null, roomName, nick, new Date());
            room = firebaseRoomDao.save(room);
        }
        return room;
    }

    /**
     * Сохранить комнату.
     * @param roomName имя комнаты (или айди).
     * @param myNick позывной.
     */
    public FirebaseRoom saveRoom(String roomName, String myNick) {
        // Insert or update by name. An existing room gets the current time and the given nick.
        FirebaseRoom room = firebaseRoomDao.getByName(roomName);
        if (room == null) {
            room = new FirebaseRoom(null, roomName, myNick, new Date());
            room = firebaseRoomDao.save(room);
        } else {
            room.setLastConnection(new Date());
            room.setNick(myNick);
            firebaseRoomDao.update(room);
        }

        return room;
    }

    /**
     * Получить все комнаты.
     * @return комнаты из БД.
     */
    public List<FirebaseRoom> getAllRooms() {
        return firebaseRoomDao.getAll();
    }

    /**
     * Получить комнату по имени
     * @param roomId имя комнаты
     * @return комната.
     */
    public FirebaseRoom getRoomByName(String roomId) {
        return firebaseRoomDao.getByName(roomId);
    }
}
