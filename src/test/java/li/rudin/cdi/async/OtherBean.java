package li.rudin.cdi.async;

import javax.enterprise.context.ApplicationScoped;

/**
 * Second bean whose async method is called from inside an async method of AsyncBean.
 */
@ApplicationScoped
public class OtherBean {

	@AsyncMethod
	public Result compute() {
		return new Result("inner");
	}
}
