/* Stand-in for the Daum (Kakao) map SDK's native engine, libDaumMapEngineApi.so (not served by any
 * registry). The map stand-in (net.daum.mf.map.api) does its work in Kotlin, so this library holds
 * nothing: it exists so that System.loadLibrary("DaumMapEngineApi") in ShopSearchMap succeeds and the
 * map part runs. The build compiles it with gcc -shared into a folder on the tests' java.library.path. */
