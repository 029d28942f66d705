package com.cysalia.service;

import android.content.Context;

import com.cysalia.domain.Device;
import com.cysalia.persistence.DeviceDao;

import java.util.List;

/**
 * Сервис управления устройствами через БД.
 *
 */
public class DeviceManagementService {
    /**
     * Экземпляр сервиса.
     */
    private static DeviceManagementService deviceManagementService;

    /**
     * Операции с БД.
     */
    private DeviceDao deviceDao;

    /**
     * Получить экземпляр сервиса.
     * @param context контекст
     * @return сервис
     */
    public static DeviceManagementService getInstance(Context context) {
        // Created lazily on first use. Creation is synchronized on the class, so concurrent first
        // calls build only one instance.
        if (deviceManagementService != null) {
            return deviceManagementService;
        } else {
            synchronized (DeviceManagementService.class) {
                if (deviceManagementService != null) {
                    return deviceManagementService;
                } else {
                    deviceManagementService = new DeviceManagementService(context);
                    return deviceManagementService;
                }
            }
        }
    }

    /**
     * The DAO is built from the context of the first getInstance call. Contexts passed later are
     * ignored.
     */
    private DeviceManagementService(Context context) {
        deviceDao = new DeviceDao(context);
    }

    /**
     * Получить все девайсы.
     * @return девайсы
     */
    public List<Device> getAllDevices() {
        return deviceDao.getAll();
    }

    /**
     * Получить девайс по id.
     * @param id идентификатор
     * @return девайс
     */
    public Device getDeviceById(String id) {
        return deviceDao.getById(id);
    }

    /**
     * Сохранить или поправить девайс. Если девайс в БД уже есть, то его
     * данные обновляются.
     * @param device сохраняемый девайс
     */
    public void save(Device device) {
        // A device without an id is neither inserted nor updated. A known id leads to update, an
        // unknown one to insert.
        if (device.getId() != null) {
            Device savedDevice = deviceDao.getById(device.getId());
            if (savedDevice == null) {
                deviceDao.save(device);
            } else {
                device.setNativeName(device.getNativeName());

                device.setName(device.getName());

                deviceDao.update(device);
            }
        }
    }
}
