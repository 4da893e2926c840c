/*
 * Sends all JSON traffic to one fixed HTTPS backend and keeps the app's small local state. Each
 * request goes through call, which unwraps the "data" object on success and raises a
 * BackendException with the server's error code and message otherwise. The config and profile
 * endpoints sit behind Snapshot caches. loadStartupConfig turns the config into a StartupConfig
 * that is held in memory and partly mirrored to SharedPreferences, and allowsGeneration reads it.
 * The installation id and session token are stored as AtomicFiles in the no-backup directory.
 */
package com.elmeren.generator.data

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONException
import org.json.JSONObject

/** 所有服务端通信；请求固定连接服务端。 */
object BackendApi{const val BASE_URL="https://api.service.example";private const val limit=262_144
 private const val cacheMs=60_000L
 private const val failureBackoffMs=30_000L
 fun serviceUri(value:String):URI?{
  val uri=runCatching{URI(value)}.getOrNull()
  return uri?.takeIf{it.host!=null&&it.userInfo==null&&it.query==null&&it.fragment==null&&it.scheme=="https"}
 }
 suspend fun call(method:String,path:String,body:JSONObject?=null,token:String?=null,timeoutMillis:Int?=null,idempotencyKey:String?=null):JSONObject=withContext(Dispatchers.IO){
  // Trailing slashes are trimmed so that "$base/v1$path" has no double slash. path must start with
  // "/" and may carry its own query, as appConfig's does.
  val base=serviceUri(BASE_URL.trimEnd('/'))?:throw IOException("接口地址无效")
  val con=URI("$base/v1$path").toURL().openConnection() as HttpURLConnection
  // Redirects are not followed, so a 3xx response falls outside 200..299 and is thrown as an error
  // below.
  con.requestMethod=method;con.connectTimeout=timeoutMillis?:10_000;con.readTimeout=timeoutMillis?:20_000;con.instanceFollowRedirects=false
  con.setRequestProperty("Accept","application/json");token?.let{con.setRequestProperty("Authorization","Bearer $it")}
  idempotencyKey?.let{con.setRequestProperty("Idempotency-Key",it)}
  try{
   if(body!=null){con.doOutput=true;con.setRequestProperty("Content-Type","application/json");con.outputStream.use{it.write(body.toString().toByteArray())}}
   val code=con.responseCode;val ok=code in 200..299
   val text=(if(ok) con.inputStream else con.errorStream)?.bufferedReader()?.use{reader->
    // 最多读取 limit 个字符；读满即视为响应过大
    val buf=CharArray(limit);var size=0;while(size<limit){val r=reader.read(buf,size,limit-size);if(r<0)break;size+=r}
    if(size==limit)throw IOException("接口响应过大")
    runCatching{JSONObject(String(buf,0,size))}.getOrNull()
   }
   if(!ok){
    // Only the delta-seconds form of Retry-After within 1..86400 is kept. A date value, 0 or a
    // missing header gives null.
    val err=text?.optJSONObject("error");val retryAfter=con.getHeaderField("Retry-After")?.toIntOrNull()?.takeIf{it in 1..86_400}
    throw BackendException(code,err?.optString("code")?:"",err?.optString("message")?:"服务暂时不可用",retryAfter)
   }
   // If the body could not be parsed, this throws IOException. If it parsed but has no "data"
   // object, getJSONObject throws JSONException instead.
   text?.getJSONObject("data")?:throw IOException("接口响应无效")
  }finally{con.disconnect()}
 }
 /**
  * A null ttl makes freshUntil Long.MAX_VALUE, so the config is fetched at most once per process
  * unless a fetch fails. The profile cache uses the 60-second default.
  */
 private val configSnapshot=Snapshot<JSONObject>(ttl=null)
 private val profileSnapshot=Snapshot<JSONObject>()

 private val supportWechatPattern=Regex("[A-Za-z][A-Za-z0-9_-]{5,19}")
 private val startupConfigLock=Mutex()
 @Volatile private var startupConfig:StartupConfig?=null
 val startupReviewMode:Boolean get()=startupConfig?.reviewMode==true
 /** 首次同步完成前一律隐藏；审核模式下只按服务端配置开放短信生成。 */
 fun allowsGeneration(feature:String,member:Boolean):Boolean=startupConfig?.let{
  if(it.reviewMode)feature=="sms_generate"&&it.reviewSmsGeneration
  else when(feature){
   "call_generate"->it.callGeneration.allows(member)
   "sms_generate"->it.smsGeneration.allows(member)
   else->false
  }
 }?:false
 /** 启动时只做一次短超时同步；成功时刷新持久缓存，失败时回退到上次保存的值。 */
 suspend fun loadStartupConfig(context:Context):StartupConfig=startupConfigLock.withLock{
  // The mutex and this early return make the sync run once per process. Later callers get the
  // stored value, even if it came from the fallback.
  startupConfig?.let{return@withLock it}
  val prefs=context.getSharedPreferences("app_startup",Context.MODE_PRIVATE)
  val cachedWechatId=prefs.getString("support_wechat_id:$BASE_URL",null)
  // The keys include the base URL, so values cached for another backend are never reused.
  val reviewModeKey="review_mode:$BASE_URL:baidu:100"
  val wechatIdKey="support_wechat_id:$BASE_URL"
  // The fallback restores only the review mode and the support id. All other fields take
  // StartupConfig's defaults.
  fun fallback()=StartupConfig(reviewMode=prefs.getBoolean(reviewModeKey,false),supportWechatId=cachedWechatId)
  return@withLock try{
   val config=appConfig()
   // If "review_mode" is missing, this throws JSONException, which leads to the fallback.
   val reviewMode=config.getBoolean("review_mode")
   // The pattern allows 6 to 20 characters, starting with a letter. An id that does not match is
   // dropped, and the cached id stays in place.
   val wechatId=config.optString("support_wechat_id").takeIf(supportWechatPattern::matches)
   // The inner apply is Kotlin's scope function on the editor. The final apply() writes the
   // preferences asynchronously.
   prefs.edit().putBoolean(reviewModeKey,reviewMode).apply{if(wechatId!=null&&wechatId!=cachedWechatId)putString(wechatIdKey,wechatId)}.apply()
   val menus=config.optJSONObject("generation_menus")
   StartupConfig(
    reviewMode=reviewMode,
    callGeneration=GenerationVisibility.from(menus?.optString("call_generate")),
    smsGeneration=GenerationVisibility.from(menus?.optString("sms_generate")),
    reviewCallPreview=reviewMode&&config.optBoolean("review_call_preview"),
    reviewSmsGeneration=reviewMode&&config.optBoolean("review_sms_generation"),
    supportWechatId=wechatId?:cachedWechatId,
   ).also{startupConfig=it}
  }catch(_:IOException){fallback().also{startupConfig=it}}catch(_:JSONException){fallback().also{startupConfig=it}}
 }
 suspend fun membershipOffer():JSONObject=call("GET","/membership/offer")
 suspend fun accountProfile(token:String,activity:JSONObject?=null,force:Boolean=false):JSONObject=
  profileSnapshot.read(owner=token,force=force||activity!=null){
   if(activity==null)call("GET","/me",token=token) else call("POST","/me/activity",activity,token)
  }
 suspend fun rememberAccountProfile(token:String,profile:JSONObject)=profileSnapshot.update(token,profile)
 suspend fun appConfig():JSONObject=configSnapshot.read{
  call("GET","/app/config?channel=baidu&version_code=100",timeoutMillis=2_500)
 }

 /** 按所有者缓存的接口结果；请求失败后在退避期内沿用旧值。 */
 private class Snapshot<T>(private val ttl:Long?=cacheMs){
  private val lock=Mutex()
  private var value:T?=null
  private var freshUntil=0L
  private var retryAfter=0L
  private var key:String?=null
  suspend fun read(owner:String="",force:Boolean=false,fetch:suspend()->T):T=lock.withLock{
   if(key!=owner){key=owner;value=null;freshUntil=0L;retryAfter=0L}
   val now=android.os.SystemClock.elapsedRealtime()
   // force skips only the freshness check. Inside the backoff window, the next line still serves
   // the stale value or throws.
   if(!force&&now<freshUntil)value?.let{return@withLock it}
   if(now<retryAfter)return@withLock value?:throw IOException("接口暂不可用")
   try{fetch().also{store(owner,it)}}catch(error:IOException){
    // 401 or 403 clears the cached value and sets no backoff, so a rejected token is never
    // answered from cache.
    if(error is BackendException&&error.status in intArrayOf(401,403)){value=null;freshUntil=0L;throw error}
    // Any other IOException starts a 30-second backoff and returns the old value if one exists.
    retryAfter=android.os.SystemClock.elapsedRealtime()+failureBackoffMs
    value?:throw error
   }
  }
  suspend fun update(owner:String,next:T)=lock.withLock{store(owner,next)}
  private fun store(owner:String,next:T){key=owner;value=next;freshUntil=ttl?.let{android.os.SystemClock.elapsedRealtime()+it}?:Long.MAX_VALUE;retryAfter=0L}
 }

 private fun file(context:Context,name:String)=AtomicFile(File(context.noBackupFilesDir,name))
 private fun get(context:Context,name:String)=try{String(file(context,name).readFully())}catch(_:FileNotFoundException){null}
 private fun put(context:Context,name:String,value:String){
  val tool=file(context,name);val out=tool.startWrite()
  try{out.write(value.toByteArray());tool.finishWrite(out)}catch(error:IOException){tool.failWrite(out);throw error}
 }
 @Synchronized fun clientInfo(context:Context)=JSONObject().put("installation_id",get(context,"yxm_public_installation")?:UUID.randomUUID().toString().also{put(context,"yxm_public_installation",it)}).put("channel","baidu").put("version_name","1.0.0").put("version_code",100)
 fun session(context:Context)=get(context,"yxm_session")
 fun saveSession(context:Context,token:String)=put(context,"yxm_session",token)
 /**
  * Deletes both the file and any pending backup that AtomicFile keeps.
  */
 fun clearSession(context:Context){file(context,"yxm_session").delete()}
}
