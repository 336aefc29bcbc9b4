package org.fenmevex.moml.framework.pub.objectapi;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.fenmevex.moml.core.framework.DeviceBase;
import org.fenmevex.moml.core.framework.ReflectionCache;
import org.fenmevex.moml.framework.pub.ui.MOMLUIFrameLayout;
import org.fenmevex.moml.framework.util.MOMLMisc;

/**
 * 오브젝트가 가진 API 정보.
 * 
 * 자신이 등록한 프로퍼티/메소드 목록과 부모로부터 제거한 프로퍼티/메소드 목록을 가지며,
 * 최상위 부모부터 차례로 제거 및 추가를 반영하여 전체 API 목록을 계산한다.
 * 부모 또는 자신이 변경되면 스탬프 값으로 이를 감지하여 전체 목록을 다시 만든다.
 */
public class ObjectApiInfo {
	/**
	 * Shared by every ObjectApiInfo, so each change stamp is larger than any earlier one across
	 * all instances; refreshApiCache relies on that.
	 */
	private static int idCounter = 0;
	
	private String name;
	private ObjectApiVersion version;
	
	//이 객체가 직접 등록한 API 들 (부모와 독립적인)
	private ArrayList selfPropertyApis;
	private ArrayList selfMethodApis;
	
	//부모로부터 받아왔으나 제거되는 API 들.
	private ArrayList unregisteredPropertyApis;
	private ArrayList unregisteredMethodApis;
	
	private ObjectApiInfo parent;
	private ArrayList allObjectApis;	//해당 객체가 지원하는 전체 API 목록. 부모 정보까지 반영하여 계산.
	private int cachedStamp;	//캐싱된 객체 변화 스탬프 값. 어느 객체(본인 혹은 부모)가 바뀌어도 이 값과 달라지게 되어
								//내부 보관된 allObjectApis 를 다시 만들어야 할지 여부를 판별한다.
	private int changeStamp;	//자신의 변경 시마다 갱신되는 값이므로 부모 변경에 대한 전파를 수월케 해 준다.
	
	private ObjectApiInfo(String name, ObjectApiVersion version, ObjectApiInfo parent) {
		super();
		this.name = name;
		this.version = version;
		this.parent = parent;
		
		selfPropertyApis = new ArrayList();
		selfMethodApis = new ArrayList();
		unregisteredPropertyApis = new ArrayList();
		unregisteredMethodApis = new ArrayList();
		
		this.changeStamp = nextStamp();	//생성 시 고유한 값을 넣어줌.
	}
	
	private static int nextStamp() {
		idCounter ++;
		
		return idCounter;
	}
	
	/**
	 * Linear search using ObjectApi.equals; returns -1 for a null list or when nothing matches.
	 */
	private static int indexOfApi(ArrayList allApis, ObjectApi api) {
		//ObjectApi.equals 기준으로 같은 API 를 찾는다.
		if (allApis != null) {
			int count = allApis.size();
			for (int i = 0; i < count; ++ i) {
				ObjectApi registeredApi = (ObjectApi)allApis.get(i);
				if (api.equals(registeredApi)) {
					return i;
				}
			}
			
			return -1;
		} else {
			return -1;
		}
	}
	
	/**
	 * An API equal to one already present replaces it at the same position, so a child override
	 * keeps the parent's order; otherwise it is appended.
	 */
	private static void mergeApis(ArrayList allApis, ArrayList newApis) {
		if (allApis == null || newApis == null) {
			return;
		}
		
		int count = newApis.size();
		for (int i = 0; i < count; ++ i) {
			ObjectApi newApi=  (ObjectApi)newApis.get(i);
			int index = indexOfApi(allApis, newApi);
			if (index != -1) {
				//이미 존재
				allApis.set(index, newApi);
			} else {
				//존재하지 않음
				allApis.add(newApi);
			}
		}
	}
	
	/**
	 * Walks from this object up to the root and takes the largest change stamp. A change anywhere
	 * in the chain gives a stamp above cachedStamp, because stamps only grow. The first call
	 * always rebuilds, since cachedStamp starts at 0 and every stamp is at least 1.
	 */
	private void refreshApiCache() {
		int currentStamp = cachedStamp;
		
		ArrayList parentArray = new ArrayList();
		ObjectApiInfo current = this;
		while (current != null) {
			parentArray.add(current);
			
			currentStamp = currentStamp < current.changeStamp ? current.changeStamp : currentStamp;
			current = current.parent;
		}
		
		//변화가 있었다면 캐싱된 API 목록을 구성하도록 하자.
		if (currentStamp > cachedStamp) {
			allObjectApis = new ArrayList();
			
			//최상위부터 직접 props/methods 들까지 각각의 제거 및 추가 처리를 거쳐, 각 객체들의 self api 갱신들을 반영.
			for (int i = parentArray.size() - 1; i >= 0; -- i) {
				ObjectApiInfo parentInfo = (ObjectApiInfo)parentArray.get(i);
				
				removeApis(allObjectApis, parentInfo.unregisteredPropertyApis);
				removeApis(allObjectApis, parentInfo.unregisteredMethodApis);
				
				mergeApis(allObjectApis, parentInfo.selfPropertyApis);
				mergeApis(allObjectApis, parentInfo.selfMethodApis);
			}
			
			cachedStamp = currentStamp;
		}
	}
	
	/**
	 * Removes only the first equal entry per item; a removal with no match is ignored.
	 */
	private static void removeApis(ArrayList allApis, ArrayList apisToRemove) {
		if (allApis == null || apisToRemove == null) {
			return;
		}
		
		int count = apisToRemove.size();
		for (int i = 0; i < count; ++ i) {
			ObjectApi apiToRemove = (ObjectApi)apisToRemove.get(i);
			int index = indexOfApi(allApis, apiToRemove);
			if (index != -1) {
				allApis.remove(index);
			}
		}
	}
	
	/**
	 * Finds the parent through a static getObjectApiInfo on parentClass, invoked with a null
	 * receiver. Any failure, including a non-static method, silently gives a root with no parent.
	 */
	public static ObjectApiInfo createObjectApiInfo(String name,
			String modifiedVersion, String addedVersion, String deletedVersion,
			Class parentClass) {
		ObjectApiInfo parent = null;
		
		try {
			//지정된 부모 class 의 API 정보를 가져와서 부모로 등록시키도록..
			Method objcInfoMethod = getObjectApiInfoMethod(parentClass);
			if (objcInfoMethod != null) {
				Object objcInfoReturn = objcInfoMethod.invoke(null);
				
				if (objcInfoReturn instanceof ObjectApiInfo) {
					//부모 정보 발견.
					parent = (ObjectApiInfo)objcInfoReturn;
				}
			}
		} catch (Exception ex) {
			//부모 정보 없이 생성.
			parent = null;
		}
		
		return new ObjectApiInfo(name, new ObjectApiVersion(modifiedVersion, addedVersion, deletedVersion), parent);
	}
	
	/**
	 * An ObjectApiInfo is used as the parent directly; any other object has getObjectApiInfo
	 * invoked on that instance. Null or failure gives no parent.
	 */
	public static ObjectApiInfo createObjectApiInfo(String name,
			String modifiedVersion, String addedVersion, String deletedVersion,
			Object parentObject) {
		ObjectApiInfo parent = null;
		
		//부모로부터 가져오도록.
		if (parentObject != null) {
			if (parentObject instanceof ObjectApiInfo) {
				//지정된 부모 API 정보를 바로 부모로 등록.
				parent = (ObjectApiInfo)parentObject;
			} else {
				try {
					Method objcInfoMethod = getObjectApiInfoMethod(parentObject.getClass());
					if (objcInfoMethod != null) {
						Object objcInfoReturn = objcInfoMethod.invoke(parentObject);
						
						if (objcInfoReturn instanceof ObjectApiInfo) {
							//부모 정보 발견.
							parent = (ObjectApiInfo)objcInfoReturn;
						}
					}
				} catch (Exception ex) {
					parent = null;
					ex.printStackTrace();
				}
			}
		}
		
		return new ObjectApiInfo(name, new ObjectApiVersion(modifiedVersion, addedVersion, deletedVersion), parent);
	}
	
	//지정된 Class 에서 getObjectApiInfo 메소드를 찾는다.
	//MOMLUIFrameLayout 또는 DeviceBase 계열이면 해당 Class 를 함께 넘긴다.
	public static Method getObjectApiInfoMethod(Class momlClass) {
		// Passed to ReflectionCache.findMethod as the terminator for MOMLUIFrameLayout or
		// DeviceBase subclasses, otherwise null.
		Class terminator = null;
		
		if (momlClass != null) {
			if (MOMLUIFrameLayout.class.isAssignableFrom(momlClass)) {
				terminator = MOMLUIFrameLayout.class;
			} else if (DeviceBase.class.isAssignableFrom(momlClass)) {
				terminator = DeviceBase.class;
			}
			
			return ReflectionCache.findMethod(momlClass, terminator, "getObjectApiInfo", new Class[] {});
		} else {
			return null;
		}
	}
	
	public List getAllObjectApis() {
		//전체 가능한 API 목록 갱신 및 반환
		refreshApiCache();
		
		return allObjectApis;
	}

	/**
	 * 외부에서 호출될 때의 함수명을 입력하고, 이에 대응하는 내부 함수 명을 얻기 위한 함수.
	 * 대응되는 API 가 없으면 null 을 반환한다.
	 * 
	 * @param externalFuncName 외부로 호출되는 함수 이름
	 * @param parameterCount 파라메터 개수.
	 * @return 해당 함수에 대응되는 함수 명. 없으면 null 반환.
	 */
	public String getInternalFuncName(String externalFuncName, int parameterCount) {
		//전체 가능한 API 목록 갱신 및 반환
		refreshApiCache();
		
		if (allObjectApis != null) {
			int count = allObjectApis.size();
			for (int i = 0; i < count; ++ i) {
				ObjectApi api = (ObjectApi)allObjectApis.get(i);
				
				//프로퍼티 get/set 여부 예외.
				if (parameterCount == 0) {
					// With no parameters the name is treated as a getter. Example: "Text" becomes
					// "text", and a property whose internal name is "text" yields "getText".
					String propName = MOMLMisc.lowerFirstChar(externalFuncName);
					
					if (api.getType() == ObjectApiType.Property &&
							MOMLMisc.lowerFirstChar(api.getName()).equals(propName)) {
						//get 함수 프로퍼티.
						return "get" + MOMLMisc.upperFirstChar(api.getInternalName());
					}
				} else if (externalFuncName.startsWith("set") && parameterCount == 1) {
					//set 함수 프로퍼티.
					String propName = MOMLMisc.lowerFirstChar(externalFuncName.substring(3));
					if (api.getType() == ObjectApiType.Property &&
							MOMLMisc.lowerFirstChar(api.getName()).equals(propName)) {
						return "set" + MOMLMisc.upperFirstChar(api.getInternalName());
					}
				}
				
				//일반 함수?
				if (api.getName().equals(externalFuncName)) {
					if (parameterCount == api.getParameterCount() || api.getParameterCount() == -1) {
						return api.getInternalName();
					}
				}
			}
		}
		
		return null;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns a new list of properties then methods; removals are not included.
	 */
	public List getSelfObjectApis() {
		//자신이 등록한 API 들을 배열 형태로 받아옴.
		ArrayList result = new ArrayList();
		result.addAll(selfPropertyApis);
		result.addAll(selfMethodApis);
		
		return result;
	}
	
	public ObjectApiVersion getVersion() {
		return version;
	}
	
	public void registerMethod(String name, String internalName,
			int parameterCount, String modifiedVersion, String addedVersion,
			String deletedVersion) {
		String internalName_ = internalName;
		// An empty or missing internal name falls back to the external name.
		if (!MOMLMisc.isNotEmpty(internalName_)) {
			internalName_ = name;
		}
		ObjectApi method = new ObjectApi(ObjectApiType.Method, name, internalName_, false,
				parameterCount, new ObjectApiVersion(modifiedVersion, addedVersion, deletedVersion));
		selfMethodApis.add (method);
		
		// A new stamp makes every descendant rebuild its cached list on next access.
		changeStamp = nextStamp();
	}
	
	public void registerMethod(String name, String internalName, boolean useCallContext,
			int parameterCount, String modifiedVersion, String addedVersion,
			String deletedVersion) {
		String internalName_ = internalName;
		if (!MOMLMisc.isNotEmpty(internalName_)) {
			internalName_ = name;
		}
		ObjectApi method = new ObjectApi(ObjectApiType.Method, name, internalName_, useCallContext,
				parameterCount, new ObjectApiVersion(modifiedVersion, addedVersion, deletedVersion));
		selfMethodApis.add (method);
		
		changeStamp = nextStamp();
	}
	
	public void registerProperty(String name, String internalName, String modifiedVersion, String addedVersion, String deletedVersion) {
		String internalName_ = internalName;
		if (!MOMLMisc.isNotEmpty(internalName_)) {
			internalName_ = name;
		}
		ObjectApi prop = new ObjectApi(ObjectApiType.Property, name, internalName_, false, 0, new ObjectApiVersion(modifiedVersion, addedVersion, deletedVersion));
		selfPropertyApis.add(prop);
		
		changeStamp = nextStamp();
	}

	public void unregisterParentMethod(String name, int parameterCount) {
		// Only type, name and parameter count matter for matching, so no internal name or version
		// is needed.
		ObjectApi method = new ObjectApi(ObjectApiType.Method, name, null, false, parameterCount, null);	//버전 지정 필요없음.
		unregisteredMethodApis.add(method);
		
		changeStamp = nextStamp();
	}
	
	public void unregisterParentProperty(String name) {
		ObjectApi prop = new ObjectApi(ObjectApiType.Property, name, null, false, 0, null);
		unregisteredPropertyApis.add(prop);
		
		changeStamp = nextStamp();
	}
}
