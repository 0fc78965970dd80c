/**
 * Queues packed input events in a 100-slot ring buffer and runs the main loop that drains them.
 * runUntilResult dispatches every pending event to canvas and returns once result is non-negative
 * after a drain. Otherwise it calls canvas.tick and sleeps so that each pass takes about 100 ms.
 */
public final class MessageQueue
{

    public static int events[];
    public static int tail;
    public static int head;
    public static int result;
    public static long startTime;

    public static final int runUntilResult()
    {
        result = -1;
        startTime = System.currentTimeMillis();

        while(canvas.instance != null) 
            try
            {
                do
                    if(!dispatchNext())
                        break;
                while(true);
                if(result >= 0)
                    break;
                canvas.tick();
                // The sleep fills the pass out to 100 ms, clamped between 10 and 100. For example,
                // 30 ms of work sleeps 70 and 95 ms of work sleeps 10.
                GraphicsUtil.sleep(GraphicsUtil.clamp(10, (int)(100L - (System.currentTimeMillis() - startTime)), 100));
                startTime = System.currentTimeMillis();
            }
            catch(Throwable throwable) { }
        int value = result;
        // result is reset so the next call starts waiting afresh.
        result = -1;
        return value;
    }

    private static boolean dispatchNext()
    {
        // head == tail means empty, and the read position wraps at 100.
        if(events == null || tail == head)
            return false;
        int event = events[head++];
        if(head >= 100)
            head = 0;
        // The arithmetic shift keeps a negative parameter's sign.
        int param = event >> 8;
        switch(event & 0xff)
        {
        case 0:
            canvas.onKeyDown(param);
            break;

        case 1:
            canvas.clearKey(param);
            break;

        case 2:
            canvas.dispatchKey(param);
            break;
        }
        return true;
    }

    public static final void clearQueue()
    {
        if(events != null)
        {
            head = 0;
            tail = 0;
        }
    }

    // Packs the event type into the low byte and its parameter above it.
    public static final void enqueue(int type, int param)
    {
        // The buffer is allocated on the first enqueue, so clearQueue does nothing before then.
        if(events == null)
        {
            events = new int[100];
            head = 0;
            tail = 0;
        }
        events[tail++] = type + (param << 8);
        if(tail >= 100)
            tail = 0;
    }

}
