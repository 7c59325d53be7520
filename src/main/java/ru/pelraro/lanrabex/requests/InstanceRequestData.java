package ru.pelraro.lanrabex.requests;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.Locale;

import ru.pelraro.notify.core.requests.RequestPersistentId;
import ru.pelraro.notify.core.utils.Gsonable;

/**
 * Request data that is saved and restored, holding the values fixed when the request was created.
 * lastUserId and lastUserLoginTimestamp feed only getId; the body takes the user from settings
 * instead.
 */
class InstanceRequestData implements RequestPersistentId, Gsonable {

	final String referrer;
	final Long installTimestamp;
	final String pushToken;
	final String lastUserId;
	final Long lastUserLoginTimestamp;
	final String instanceSecret;

	/**
	 * Создание нового объекта - данных запроса установки и обновления параметров инстанса
	 *
	 * @param installParams реферер и время установки приложения
	 * @param userId        идентификатор последнего авторизованного пользователя и время последней авторизации
	 * @param pushToken     идентификатор для отправки пуш сообщений на данное устройство
	 * @param instanceSecret секрет инстанса
	 */
	InstanceRequestData(@Nullable Pair<String, Long> installParams,
						@Nullable Pair<String, Long> userId,
						@Nullable String pushToken,
						@Nullable String instanceSecret) {
		// A null pair leaves both members null.
		if (installParams == null) {
			referrer = null;
			installTimestamp = null;
		} else {
			referrer = installParams.first;
			installTimestamp = installParams.second;
		}

		this.pushToken = pushToken;

		if (userId == null) {
			lastUserId = null;
			lastUserLoginTimestamp = null;
		} else {
			lastUserId = userId.first;
			lastUserLoginTimestamp = userId.second;
		}
		this.instanceSecret = instanceSecret;
	}

	//не использовать - только для десериализации
	@SuppressWarnings("unused")
	private InstanceRequestData() {
		referrer = null;
		pushToken = null;
		installTimestamp = null;
		lastUserId = null;
		lastUserLoginTimestamp = null;
		instanceSecret = null;
	}

	@Override
	public String getId() {
		// Joins all six fields, with null printed as "null". For example, "r", "t", 5, "u", 7,
		// null gives "instance_r_t_5_u_7_null", and equal fields give equal ids.
		return String.format(Locale.US, "instance_%s_%s_%s_%s_%s_%s", referrer, pushToken,
				installTimestamp, lastUserId, lastUserLoginTimestamp, instanceSecret);
	}

}
