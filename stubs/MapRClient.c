/*
 * Stand-in for the native client library libMapRClient.so, which ShimLoader.load() and
 * MapRCloneTicketTest load with System.loadLibrary("MapRClient"). All logic is in Java;
 * this library only has to load.
 */
int maprclient_stand_in(void) { return 0; }
