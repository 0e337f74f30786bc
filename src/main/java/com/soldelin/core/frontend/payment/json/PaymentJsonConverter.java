/*
 * Converts between objects and org.json values by reflection. Only fields declared on the concrete
 * class that carry PaymentJsonField are handled, and each field's name is used as its JSON key.
 * ConvertToJson writes lists as arrays of converted elements, IPaymentEnum values as their
 * integers, nested IJsonConvertable objects recursively, and anything else as is. CreateFromJson
 * reverses this: it builds an instance through the no-argument constructor and fills the annotated
 * fields present in the JSON, mapping enum integers back through GetEnumValue. Errors are logged
 * rather than thrown, so ConvertToJson returns what it built so far and CreateFromJson returns
 * null.
 */
package com.soldelin.core.frontend.payment.json;

import com.soldelin.core.frontend.payment.enums.IPaymentEnum;
import com.soldelin.core.frontend.payment.log.PayLog;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentJsonConverter
{
	private final static String TAG = PaymentJsonConverter.class.getSimpleName();

	public static JSONObject ConvertToJson(IJsonConvertable obj)
	{
		JSONObject output = null;

		// A null argument yields null rather than an empty object, so callers must check the
		// result.
		if(obj == null)
		{
			PayLog.v(TAG, "cannot convert to json, object is null");
		}
		else
		{
			output = new JSONObject();

			try
			{
				// serialize every field marked with PaymentJsonField
				for(Field field : obj.getClass().getDeclaredFields())
				{
					// No setAccessible call is made, so annotated fields must be public; a private
					// one makes field.get throw IllegalAccessException, which ends the whole loop.
					Annotation[] annotations = field.getDeclaredAnnotations();
					for(Annotation annotation : annotations)
					{
						if(annotation instanceof PaymentJsonField)
						{
							String fieldName = field.getName();
							Object value = field.get(obj);

							// A null value falls through to the last branch, where JSONObject.put
							// with null removes the key, so null fields are absent from the
							// output.
							if(value instanceof java.util.List)
							{
								JSONArray array = GetJsonArrayFromList((java.util.List)value);
								output.put(fieldName, array);

							}
							else if(value instanceof IPaymentEnum)
							{
								// Enums are written by number; for example, a constant whose
								// getValue() returns 3 appears as 3, not as its name.
								output.put(fieldName, ((IPaymentEnum)value).getValue());
							}
							else if(value != null && value instanceof IJsonConvertable)
							{
								// Recurses with the same rules, so nested objects are limited to
								// their own annotated fields too.
								JSONObject nestedConvertable = ConvertToJson((IJsonConvertable)value);
								output.put(fieldName, nestedConvertable);
							}
							else
							{
								output.put(fieldName, value);
							}
						}
					}
				}
			}
			catch (IllegalAccessException e)
			{
				PayLog.e(TAG, "error while accessing field " + e.getLocalizedMessage());
			}
			catch (JSONException e)
			{
				PayLog.e(TAG, "error while parsing json " + e.getLocalizedMessage());
			}
		}

		return (output);
	}

	/**
	 * Elements that are not IJsonConvertable are skipped. For example, a list [a, "x", b] with
	 * convertible a and b yields an array holding only their two objects, and a list of strings
	 * yields an empty array.
	 */
	private static JSONArray GetJsonArrayFromList(java.util.List list)
    {
        JSONArray array = new JSONArray();

        for(int i=0;i<list.size();i++)
        {
            Object listitem = list.get(i);
            if(listitem instanceof IJsonConvertable)
            {
                JSONObject fromList = PaymentJsonConverter.ConvertToJson((IJsonConvertable)list.get(i));
                array.put(fromList);
            }
        }

        return(array);
    }

	/**
	 * Requires a no-argument constructor on type. JSON keys without a matching annotated field are
	 * ignored, and annotated fields absent from the JSON keep the values the constructor gave
	 * them.
	 */
	public static <T> T CreateFromJson(Class<T> type, String json)
	{
		try
		{
			T obj = type.newInstance();
			JSONObject jsonObject = new JSONObject(json);

			// fill every field marked with PaymentJsonField that is present in the json
			for(Field field : type.getDeclaredFields())
			{
				Annotation[] annotations = field.getDeclaredAnnotations();
				for(Annotation annotation : annotations)
				{
					if(annotation instanceof PaymentJsonField)
					{
						if(jsonObject.has(field.getName()))
						{
							// Checked first because enum fields are stored in JSON as integers and
							// must be matched by value, not by name.
							if(field.getType().isEnum() && IPaymentEnum.class.isAssignableFrom(field.getType()))
							{
								field.set(obj, GetEnumValue(obj, jsonObject, field));
							}
							else if(IJsonConvertable.class.isAssignableFrom(field.getType()))
							{
								// The nested object is turned back into a string and parsed again
								// by a recursive call with the field's declared type.
								field.set(obj, PaymentJsonConverter.CreateFromJson(field.getType(), jsonObject.getJSONObject(field.getName()).toString()));
							}
							else if(jsonObject.isNull(field.getName()))
							{
								// An explicit JSON null clears the field; this is reached only for
								// fields that are neither IPaymentEnum enums nor IJsonConvertable.
								field.set(obj, null);
							}
							else if(field.getType() == java.util.List.class)
                            {
                                // Matches only fields declared exactly as java.util.List. Each
                                // element is read with getString, so numbers become text; for
                                // example, [1, 2] becomes ["1", "2"].
                                java.util.ArrayList<String> listOfString = new java.util.ArrayList<String>();
                                JSONArray jArray = jsonObject.getJSONArray(field.getName());
                                for (int i = 0; i < jArray.length(); i++)
                                {
                                    listOfString.add(jArray.getString(i));
                                }

								field.set(obj, listOfString);
							}
							else
							{
								// Assigns the raw org.json value (such as Integer, Long, Double,
								// Boolean or String), so the field's type has to accept that
								// value's type.
								field.set(obj, jsonObject.get(field.getName()));
							}
						}
					}
				}
			}

			return(obj);
		}
		catch (JSONException e)
		{
			PayLog.e(TAG, "error while parsing json " + e.getLocalizedMessage());
		}
		catch (IllegalAccessException e)
        {
            PayLog.e(TAG, "illegal access ecxeption while parsing json " + e.getLocalizedMessage());
        }
        catch (InstantiationException e)
        {
            PayLog.e(TAG, "instantiation exception while parsing json " + e.getLocalizedMessage());
        }

		return(null);
	}

	/**
	 * Returns the constant whose getValue() equals the JSON integer, or null when none matches.
	 * For example, JSON 2 with constants valued 0, 1 and 2 gives the third constant. The name
	 * round trip through Enum.valueOf yields that same constant.
	 */
	private static Object GetEnumValue(Object obj, JSONObject jsonObject, Field field)
	        throws JSONException
	{
	    Object enumValue = null;

	    // A non-numeric value makes getInt throw JSONException, which CreateFromJson catches,
	    // logs, and turns into a null result.
	    int integerValue = jsonObject.getInt(field.getName());

	    for(int i = 0; i < field.getType().getEnumConstants().length; i++)
        {
	        int enumConstantValue = ((IPaymentEnum)field.getType().getEnumConstants()[i]).getValue();
            if(enumConstantValue == integerValue)
            {
                String stringEnumValue = field.getType().getEnumConstants()[i].toString();

                enumValue = Enum.valueOf((Class<Enum>)field.getType(), stringEnumValue);

                break;
            }
        }

		return enumValue;
	}
}
