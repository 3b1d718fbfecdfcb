/*
 * Serves the ILightBlueService calls by forwarding each one, with arguments and result unchanged,
 * to the LightBlueService passed to the constructor. Stub.onTransact decodes incoming Parcels and
 * calls these methods, so nothing here handles Parcels. The forwarding targets do not share the
 * interface names: startScan calls cancelPending, stopScan calls resetSession, isReady calls
 * resetAndConnect and disconnect calls connectIfIdle.
 */
package ralviza;

import com.evdenor.light.service.LightBlueService;

/**
 * implementation of AIDL
 */
public class ServiceBinder extends ILightBlueService.Stub {

    LightBlueService service;

    public ServiceBinder(LightBlueService service) {
        this.service = service;
    }

    @Override
    public boolean isReady() {
        return service.resetAndConnect();
    }

    @Override
    public boolean connect(String device) {
        return service.connectDevice(device);
    }

    @Override
    public void startScan() {
        service.cancelPending();
    }

    @Override
    public boolean disconnect(String device) {
        return service.connectIfIdle(device);
    }

    @Override
    public void stopScan() {
        service.resetSession();
    }

    @Override
    public void registerListener(SearchCallBack callback) {
        service.getCallbacks().register(callback);
    }

    @Override
    public void unregisterListener(SearchCallBack callback) {
        service.getCallbacks().unregister(callback);
    }

    @Override
    public boolean writeData(int[] data) {
        return service.sendCommand(data);
    }

    @Override
    public int getState() {
        return service.getDeviceState();
    }

    @Override
    public void setStateCallback(CommDataCallback callback) {
        service.setListener(callback);
    }
}
