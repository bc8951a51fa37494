/*
 * A ResponseCallback that expects every body to be wrapped in EntityResult. It widens the resolved
 * type T to EntityResult<T> for parsing, then unwraps the parsed wrapper into an ApiResult.
 */
package com.weldenex.net;

import com.weldenex.model.EntityResult;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public abstract class EntityResultParser<T> extends ResponseCallback<T> {

    @Override
    protected Type resolveResultType() {
        Type type = super.resolveResultType();
        // A ParameterizedType built by hand: for example, T of User becomes EntityResult<User>
        // with no owner type.
        return new ParameterizedType() {
            @Override
            public Type getRawType() {
                return EntityResult.class;
            }

            @Override
            public Type[] getActualTypeArguments() {
                return new Type[]{type};
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

    @Override
    protected ApiResult<T> buildResult(Object result) {
        ApiResult<T> apiResult = new ApiResult<>();
        EntityResult entity = (EntityResult) result;
        apiResult.setCode(entity.getStatus());
        apiResult.setData((T) entity.getObject());
        // Only status 200 counts as success. A failure with a null message gets the generic
        // fallback text, while a success keeps the server's message even when it is null.
        apiResult.setSuccess(entity.getStatus() == 200);
        apiResult.setMessage(entity.getStatus() == 200 || entity.getMessage() != null ? entity.getMessage() : "未知错误");
        return apiResult;
    }
}
