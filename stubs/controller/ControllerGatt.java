/*
 * Part of the controller stand-in (see Controller): the shadow of BluetoothGatt, registered in
 * robolectric.properties, that hands the app's calls on a link to a powered Controller. Links to
 * anything else behave as Robolectric's own ShadowBluetoothGatt.
 */
package controller;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;

/**
 * Forwards disconnect, discovery, MTU, read, write and descriptor calls on a BluetoothGatt to the
 * Controller powered at its device address, and falls back to ShadowBluetoothGatt when none is
 * registered there.
 */
@Implements(BluetoothGatt.class)
public class ControllerGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    private Controller controller() {
        return Controller.at(gatt.getDevice().getAddress());
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (controller() == null) {
            super.disconnect();
        } else {
            controller().disconnect(gatt);
        }
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        return controller() == null ? super.discoverServices() : controller().discoverServices(gatt);
    }

    @Implementation
    @Override
    protected List<BluetoothGattService> getServices() {
        return controller() == null ? super.getServices() : controller().services();
    }

    @Implementation
    @Override
    protected boolean requestMtu(int mtu) {
        return controller() == null ? super.requestMtu(mtu) : controller().requestMtu(gatt, mtu);
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        // Returns true without registering anything, so only the descriptor write decides
        // delivery, unlike Android, where notifications also need this local registration.
        return controller() == null ? super.setCharacteristicNotification(characteristic, enable) : true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        return controller() == null ? super.readCharacteristic(characteristic) : controller().read(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return controller() == null ? super.writeCharacteristic(characteristic) : controller().write(gatt, characteristic);
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        return controller() == null ? super.writeDescriptor(descriptor) : controller().writeDescriptor(gatt, descriptor);
    }
}
