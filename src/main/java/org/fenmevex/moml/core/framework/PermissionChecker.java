/*
 * Checks and requests Android runtime permissions for MOML permission names. toAndroidPermission
 * maps MOML names to manifest permissions, and getPermissionStatus reduces the package manager and
 * runtime checks to a status string. requestPermission and requestPermissions act on that status.
 * For unasked permissions they issue one system request with a PermissionRequest2's request code,
 * then wait on its owner until onRequestPermissionsResult finds the request in pendingRequests,
 * records whether everything was granted and notifies the owner. A single call can return a status
 * string that the request methods have no branch for.
 */
package org.fenmevex.moml.core.framework;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.HashMap;

import org.fenmevex.moml.framework.pub.core.MOMLContext;
import org.fenmevex.moml.framework.pub.core.MOMLContextManager;

public final class PermissionChecker
{
	private MOMLContext momlContext = null;
	
	public PermissionChecker( MOMLContext momlContext )
	{
		super();
		
		this.momlContext = momlContext;
	}

	// 알 수 없는 이름은 그대로 돌려준다
	private static String toAndroidPermission( String momlPermission )
	{
		// Null is treated as an empty name, so it passes through unmapped rather than throwing.
		// Example: "device.gps" maps to ACCESS_FINE_LOCATION, "sms" to SEND_SMS.
		if( momlPermission == null )
		{
			momlPermission = "";
		}
		String result = momlPermission;
		
		if( momlPermission.equals( "location" ) || momlPermission.equals( "device.gps" ))
		{
			result = Manifest.permission.ACCESS_FINE_LOCATION;
		}
		else if( momlPermission.equals( "device.sms" ) || momlPermission.equals( "sms" ))
		{
			result = Manifest.permission.SEND_SMS;
		}
		else if( momlPermission.equals( "camera" ))
		{
			result = Manifest.permission.CAMERA;
		}
		else if( momlPermission.equals( "device.id" ))
		{
			result = Manifest.permission.READ_PHONE_STATE;			
		}
		
		return result;
	}

	public final String getPermissionStatus( String permission )
	{
		String permissionStatus = "unknown";
		permission = toAndroidPermission( permission );
		
		Context context = momlContext.getMomlView().getContext();
		
		// 안드로이드 시스템에 등록된 권한
		PermissionInfo permissionInfo = null;
		// A name the system does not know throws NameNotFoundException, leaving permissionInfo
		// null and the result "unknown".
		try 
		{
			permissionInfo = context
					.getPackageManager().getPermissionInfo(permission, 0);
		}
		catch ( PackageManager.NameNotFoundException e ) 
		{
			e.printStackTrace();
		}
		
		if( permissionInfo != null )
		{
			PackageInfo packageInfo = null;
			try 
			{
				// 앱에 선언된 다른 권한들
				packageInfo = context.getPackageManager()
						.getPackageInfo( context.getPackageName(), 
											 PackageManager.GET_PERMISSIONS );

				// 전체 권한 리스트에서 현재 권한 선언 여부 체크
				int i = 0;
				// i stops at the matching index, or reaches the array length when the app's
				// manifest does not request the permission.
				for(; i < packageInfo.requestedPermissions.length ; i++ )
				{
					if( packageInfo.requestedPermissions[ i ].equals( permission ) )
					{
						break;
					}
				}

				// 권한 선언 여부
				if( i == packageInfo.requestedPermissions.length )
				{
					// 선언 안됨
					return "notConfigured";
				}
			}
			catch ( PackageManager.NameNotFoundException e )
			{
				e.printStackTrace();
				
				return "error";
			}
			
			// 선언됨
			Activity activity = MOMLContextManager.getInstance().getActivity( momlContext.getMomlView() );
			
			try
			{
				// Granted when the runtime check passes; otherwise a true rationale flag means the
				// user refused before ("denied"), and a false one is reported as "unasked".
				if( ContextCompat.checkSelfPermission( activity, permission ) == PackageManager.PERMISSION_GRANTED )
				{
					// Granted
					permissionStatus = "granted";
				}
				else 
				{
					if ( ActivityCompat.shouldShowRequestPermissionRationale( activity, permission ) )
					{
						// Denied
						permissionStatus = "denied";
					}
					else
					{
						// Unasked
						permissionStatus = "unasked";
					}
				}
			}
			catch( Error e )
			{
				// Context Compact 에서 우회
				e.printStackTrace();
				// Any Error thrown by the compat calls is reported as granted.
				permissionStatus = "granted";
			}
		}

		return permissionStatus;
	}
	
	static int requestCodeBase = 20151103;
	
	/**
	 * Pending requests keyed by request code; get and remove autobox the int, so the keys must be
	 * Integer objects.
	 */
	HashMap pendingRequests = new HashMap();
	
	
	public final void onRequestPermissionsResult( int requestCode, int[] permissionCodes )
	{
		PermissionRequest2 permissionRequest =
				(PermissionRequest2) pendingRequests.get( requestCode );
		
		if( permissionRequest == null )
		{
			return;
		}
		
		// Removed before notifying, so a repeated callback with the same code is ignored.
		pendingRequests.remove( requestCode );
		
		// 모두 허락해야만 true
		int i = 0;
		for(; i < permissionCodes.length; i++ )
		{
			if( permissionCodes[ i ] != PackageManager.PERMISSION_GRANTED )
			{
				break;
			}
		}
		
		// Granted only if there was at least one result and all of them were granted. Example:
		// [GRANTED, DENIED] stops at i = 1, which differs from length 2, so granted stays false.
		// An empty array also leaves it false.
		if( i > 0 && i == permissionCodes.length )
		{
			permissionRequest.granted = true;
		}
		
		permissionRequest.owner.notifyResult();
	}

	public final boolean requestPermission( String permission, String errorName)
	{
		boolean result = false;
		String permissionStatus = this.getPermissionStatus( permission );
		permission = toAndroidPermission( permission );
		
		if( permissionStatus.equals( "restricted" ) )
		{
			// Quotes the name for the error detail, e.g. "android.permission.CAMERA" in double
			// quotes.
			permission = "\"" + permission + "\"";
			momlContext.setError( errorName, "permission error", permission );
		}
		else if( permissionStatus.equals( "unasked" ) )
		{
			PermissionRequest2 permissionRequest = new PermissionRequest2( this );

			ActivityCompat.requestPermissions( 
					MOMLContextManager.getInstance().getActivity( momlContext.getMomlView() ), 
					new String[]{ permission }, permissionRequest.requestCode );
			
			permissionRequest.owner.waitForResult();

			result = permissionRequest.granted;
		}
		else if( permissionStatus.equals( "granted" ) )
		{
			result = true;
		}
		else if( permissionStatus.equals( "denied" ) )
		{
			result = false;
		}
		else if( permissionStatus.equals( "error" ) )
		{
			result = false;
		}
		
		return result;
	}
	
	/**
	 * The first restricted, denied or error status returns false at once; unasked names are
	 * collected as Android names into one combined request.
	 */
	public final boolean requestPermissions( String[] permissions, String errorName)
	{
		boolean result = false;
		ArrayList<String> permissionQueue = new ArrayList<String>();
		
		int grantedCount = 0;
		
		for( int i = 0; i < permissions.length; i++ )
		{
			String permissionStatus = this.getPermissionStatus( permissions[ i ] );
			
			if( permissionStatus.equals( "restricted" ) )
			{
				momlContext.setError( errorName, "permission error", "\"" + permissions[ i ] + "\"" );
				return false;
			}
			else if( permissionStatus.equals( "unasked" ) )
			{
				permissionQueue.add( toAndroidPermission( permissions[ i ] ) );
			}
			else if( permissionStatus.equals( "granted" ) )
			{
				grantedCount++;
			}
			else if( permissionStatus.equals( "denied" ) )
			{
				return false;
			}
			else if( permissionStatus.equals( "error" ) )
			{
				return false;
			}
		}
		
		if( permissionQueue.size() > 0 )
		{
			PermissionRequest2 permissionRequest = new PermissionRequest2( this );

			ActivityCompat.requestPermissions( 
					MOMLContextManager.getInstance().getActivity( momlContext.getMomlView() ), 
					permissionQueue.toArray( new String[ permissionQueue.size() ] ), permissionRequest.requestCode );
			
			permissionRequest.owner.waitForResult();

			// All entries must be granted or newly granted. Example: three names with one granted,
			// one unasked and one notConfigured give 1 + 1 ≠ 3, so the result is false even if the
			// request succeeds.
			result = permissionRequest.granted
					&& grantedCount + permissionQueue.size() == permissions.length;
		} else
		{
			// An empty permissions array gives 0 == 0 and returns true.
			if( grantedCount == permissions.length )
			{
				result = true;
			} else
			{
				result = false;
			}
		}
		
		return result;
	}
}
