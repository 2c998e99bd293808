/*
 * Finds hosts on the local Wi-Fi network by trying to connect to ports 137 and 139, then querying
 * each responding host over NetBIOS. `startScan` resets the shared state and posts two
 * `ScanTask`s: one probes the given target, and the empty-target one sweeps the subnet with two
 * threads (upward and downward from the local address), or the whole /16 when `fullScan` is set.
 * `foundNodes` is guarded by `resultsLock` so duplicates are skipped. The listener gets each node
 * as it is found, and the full map once the empty-target task ends.
 */
package com.rallerel.butsaty.pcremotecontrol;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public final class ComputerScanner {
	
	interface ScanListener{
		void onNodeFound(LanNodeInfo node);
		void onScanFinished(Map<String, LanNodeInfo>  nodes);
	}
	private ScanListener listener;
	
	
	/**
	 * These hold the dotted local address, the subnet prefix (the first three octets) and the
	 * network prefix (the first two octets), all set by `initSubnets`.
	 */
	public String localAddress = null;
	public String subnetPrefix = null;
	public String networkPrefix = null;
    public boolean isIdle = true;
    /**
     * When set, an empty-target scan probes all 65,536 hosts under `networkPrefix` (256 × 256)
     * instead of the local subnet.
     */
    public boolean fullScan = false; //enable this to scan the whole network
    
    /**
     * Checked before each probe and each port, so a stop takes effect after the current connection
     * attempt.
     */
    private boolean stopRequested = false;

    Object resultsLock = new Object();
    
    private Map<String, LanNodeInfo> foundNodes = new HashMap<String, LanNodeInfo>();
    
    private int[] netbiosPorts = new int[] { 137, 139 };
	private final String threadName = "ScanComputers";
	private Context context;
	public ComputerScanner(Context context) {
		this.context = context;
		initSubnets();
	}
	/**
	 * Each sweep sets its flag in `finally`, so `scanTarget`'s wait also ends when a sweep fails.
	 */
	private boolean upwardScanDone=false,downwardScanDone=false;
	
	/**
	 * The first port that accepts a connection within 75 ms counts as open; the remaining ports
	 * are skipped.
	 */
	private void probeHost(final String target, final int[] ports) {
		try {

			boolean portOpen=false;
			for(int port : ports) {
                if(stopRequested) return;
                if(isPortOpen(target, port, 75)) {
                    portOpen = true;
                    break;
                }
			}
			if (!portOpen) return;
			try {
				// Holding the lock across the check, the query and the notify makes an address
				// reached by both sweeps, such as the local one, be queried and reported only
				// once. It also means the NetBIOS queries run one at a time.
				synchronized (resultsLock)
				{
					if(foundNodes.containsKey(target))
						return; //avoid handling same node more than once
					// `queryNode` returns null on failure, and that null is stored and reported
					// like a result.
					LanNodeInfo node = queryNode(target);
					foundNodes.put(target, node);
                    notifyNodeFound(node);
				}

			} catch (final Exception e) {
				System.out.println(e);
				return;
			}
		} catch (Exception e) {
			System.out.println(e);
		}
	}
	/**
	 * Probes from the local last octet up to 255 inclusive. For local octet 23 that is 233 hosts.
	 */
	private void scanSubnetUp(final int[] ports){
        try {
        	int lastOctet = lastOctet(localAddress);
            while (lastOctet<=255&&!stopRequested){
                final String target = subnetPrefix + "." + lastOctet;
            	probeHost(target, ports);
            	++lastOctet;
            }
        } catch (Exception e) {
            System.out.println(e);
        } finally {
        	upwardScanDone = true;
        }
	}
	/**
	 * The socket is closed by try-with-resources whether or not the connect succeeds. Any
	 * `IOException`, including a timeout, means closed.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	private boolean isPortOpen(final String ip, final int port,  final int timeout) {
	    try {
	        try (Socket socket = new Socket()) {
	            socket.connect(new InetSocketAddress(ip, port), timeout );
	            return true;
	        }
	    } catch(IOException ex) {
	        return false;
	    }
	}

	/**
	 * Returns the number after the last dot; for a.b.c.23 it returns 23.
	 */
	private int lastOctet(String networkAddress) {
		 return Integer.parseInt(networkAddress.substring(networkAddress.lastIndexOf(".")+1, (networkAddress.length())));
	}
	/**
	 * Probes from the local last octet down to 0 inclusive. For local octet 23 that is 24 hosts,
	 * overlapping the upward sweep at 23.
	 */
	private void scanSubnetDown(final int[] ports){
		try {
			int lastOctet = lastOctet(localAddress);
	        while (lastOctet>=0&&!stopRequested){
                final String target = subnetPrefix + "." + lastOctet;
	        	probeHost(target, ports);
	        	--lastOctet;
	        }
	    } catch (Exception e) {
	        System.out.println(e);
	    } finally {
	    	downwardScanDone = true;
	    }
	}
	/**
	 * Drops the final dot and what follows it; for a.b.c.23 it returns a.b.c.
	 */
	private String trimLastOctet(String networkAddress) {
		return networkAddress.substring(0, networkAddress.lastIndexOf("."));
	}
	private void initSubnets() {
		localAddress = getLocalIp();
		subnetPrefix = trimLastOctet(localAddress);
		networkPrefix = trimToNetworkPrefix(subnetPrefix);
	}
	private void scanWideNetwork(final int[] ports) {
    	try {
	    	for(int i=0;i<=255;++i) {
	    		if(stopRequested) break;
	    		for(int j=0;j<=255;++j) {
	    			if(stopRequested) break;
		    		final String target = networkPrefix + "." + i + "." + j;
		    		probeHost(target, ports);
	    		}
	    	}
    	} catch (Exception e) {
    		System.out.println(e);
    	}
    }
	private String trimToNetworkPrefix(String subnetPrefix) {
		return trimLastOctet(subnetPrefix);
	}
	/**
	 * `isIdle` is set before the listener runs, so the listener already sees the scanner as idle.
	 */
	private void finishScan() {
		try {
            isIdle = true;
            notifyScanFinished(foundNodes);
        } catch (Exception e) {
        	System.out.println(e);
        }
	}
	
	/**
	 * An empty target means "scan the network"; any other value probes that single address.
	 */
	private void scanTarget(final String target) {

        try {
            final int[] ports = netbiosPorts;
            if(target.isEmpty()) {
                if(fullScan) scanWideNetwork(ports);
                else {
                    Thread upThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scanSubnetUp(ports);
                        }
                    });
                    upThread.start();

                    Thread downThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            scanSubnetDown(ports);
                        }
                    });
                    downThread.start();
                    // The task's background thread polls every 500 ms until both sweep threads are
                    // done, so `onPostExecute` fires only after the whole subnet is covered.
                    while (!upwardScanDone || !downwardScanDone)
                        Thread.sleep(500);
                }
            }else{
                probeHost(target, ports);
            }

        } catch (Exception e) {
        	System.out.println(e);
        }
	}
	/**
	 * Query additional details about a node.
	 * @param ip  The node IP address
	 * @return details, or null if the query fails.
	 */
	private LanNodeInfo queryNode(String ip) {

        NetBiosQuery netBiosQuery;
		try {
			netBiosQuery = new NetBiosQuery(ip);
        } catch (Exception e) {
			e.printStackTrace();
            return null;
        }
		try {
			return  netBiosQuery.query();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
    }
	/**
	 * Stops the network scan.
	 */
	public void stopScan() {
		stopRequested = true;
	}

	/**
	 * `target` is set on the background thread and read in `onPostExecute`. Only the empty-target
	 * task calls `finishScan`, so a single-host probe never reports completion.
	 */
	class ScanTask extends AsyncTask<String, Void, Object> {

		String target = "";
		protected Object scanInBackground(String... args) {
			Thread.currentThread().setName(threadName);
			target = args[0];
			scanTarget(target);
			return null;
		}

		@Override
		protected void onPostExecute(Object o) {
            if(target.isEmpty()) finishScan();
        }

        @Override
        protected Object doInBackground(String... params) {
            return scanInBackground(params);

        }

    }

	/**
	 * From Honeycomb on, plain `execute` runs tasks one after another, so the thread-pool executor
	 * is used to let the two scan tasks run at the same time.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void executeTask(AsyncTask<String, Void, Object> task, String target ){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, target);
        } else {
            task.execute(target);
        }
	}
	protected void notifyNodeFound(LanNodeInfo node) {
		if(listener!=null)
			listener.onNodeFound(node);
	}
	public void setListener(ScanListener listener) {
		this.listener = listener;
	}
    /**
     * The reset must happen before the tasks are posted, because they read `stopRequested`,
     * `foundNodes` and the done flags. `new Handler()` binds to the calling thread's `Looper`, so
     * this must be called from a thread that has one, such as the UI thread.
     */
    public void startScan(final String target) {
        stopRequested = false;
        isIdle = false;
        foundNodes.clear();
        upwardScanDone=false;
        downwardScanDone=false;
        initSubnets();
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                executeTask(new ScanTask(), target);
            }
        }, 1);
        // This is the network-sweep task; it starts 500 ms after the target task.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                executeTask(new ScanTask(), "");
            }
        }, 500);
    }

    protected void notifyScanFinished(Map<String, LanNodeInfo>  nodes) {
        if(listener!=null)
            listener.onScanFinished(nodes);
    }

    /**
     * `WifiInfo` gives the address as an int, and `Formatter.formatIpAddress` turns it into dotted
     * form.
     */
    public String getLocalIp(){
    	  WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    	  WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
    	  int ip = wifiInfo.getIpAddress();

    	  return Formatter.formatIpAddress(ip);
    	}
}
