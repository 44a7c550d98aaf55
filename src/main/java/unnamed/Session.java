package unnamed;

public class Session extends com.ea.sdk.SDKMIDlet {
    public boolean started;
    public boolean finished;
    public boolean wasRunning;
    public boolean paused;
    public boolean destroyed;
    public boolean quitRequested;
    public long[] events;
    public int eventCount;
    public String uri;
    public long startTime;
    protected void startApp() {}
    protected void pauseApp() {}
    protected void destroyApp(boolean unconditional) {}
}
