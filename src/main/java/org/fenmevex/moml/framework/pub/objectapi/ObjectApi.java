package org.fenmevex.moml.framework.pub.objectapi;

/**
 * API 정의를 위한 클래스.
 * 
 * ObjectApiInfo 에 의해 참조되어 오브젝트에서 사용가능한 API인지 판별하는데
 * 사용된다.
 */
public class ObjectApi {
	private ObjectApiType type;		//API 는 프로퍼티인가, 메소드인가?
	
	//외부에서 참조하는 API 이름.
	private String name;
	
	//내부 처리에 사용되는 이름.
	//프로퍼티의 경우 get/set 접두사를 붙여 실제 함수 이름을 만든다.
	private String internalName;
	
	//함수 호출시 callContext 파라메터를 넘겨야 하는지 여부.
	private boolean useCallContext;
	
	private int parameterCount;	//함수의 경우 파라메터가 몇개인지? 프로퍼티 같은 경우 의미 없음.
	private ObjectApiVersion version;		//이 API 의 버전 정보.
	
	/**
	 * Arguments are stored as given with no null checks; equals later reads name directly, so name
	 * must not be null.
	 */
	public ObjectApi(ObjectApiType type, String name,
			String internalName, boolean useCallContext, int parameterCount,
			ObjectApiVersion version) {
		super();
		this.type = type;
		this.name = name;
		this.internalName = internalName;
		this.useCallContext = useCallContext;
		this.parameterCount = parameterCount;
		this.version = version;
	}

	/**
	 * Two APIs match when type and name agree; methods must also agree on parameter count.
	 * Internal name, call context and version are ignored, so a registration can replace a parent
	 * entry with a different internal name.
	 */
	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		if (other == null || !(other instanceof ObjectApi)) {
			return false;
		}
		ObjectApi otherApi = (ObjectApi)other;
		if (type != otherApi.type) {
			return false;
		}
		if (!name.equals(otherApi.name)) {
			return false;
		}
		// Properties of the same name always match, whatever parameter count they were built with.
		if (type == ObjectApiType.Method) {
			return parameterCount == otherApi.parameterCount;
		} else {
			return true;
		}
	}

	public String getInternalName() {
		return internalName;
	}

	public String getName() {
		return name;
	}

	public int getParameterCount() {
		return parameterCount;
	}

	public ObjectApiType getType() {
		return type;
	}

	public ObjectApiVersion getVersion() {
		return version;
	}

	public boolean isUseCallContext() {
		return useCallContext;
	}
}
