package com.telbetix.gateway.telbetix.adapter.service;

import com.telbetix.gateway.commons.transformer.DataTransformer;
import com.telbetix.gateway.telbetix.adapter.xmlutils.XmlUtils;
import com.telbetix.service.Function;
import com.telbetix.service.Service;
import com.telbetix.telbetix.connector.fun.FUN;

import it.smea.transformer.fbk.FBKData;
import it.smea.transformer.htm.TelbetixHtm;
import it.smea.transformer.table.TelbetixTable;
import it.smea.transformer.tree.TelbetixTreeNode;

import java.lang.reflect.Method;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.Any;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.inject.Inject;

/**
 * Runs the FUNs of the adapter's own services and sends the others to the host system.
 */
public class TelbetixAdapterFunManager {

	@Inject
	BeanManager beanManager;

	@Inject
	TelbetixAdapterFunUtils funUtils;

	@Inject
	XmlUtils xmlUtils;

	@Inject
	DataTransformer transformer;

	/**
	 * Calls the method annotated {@code @Function(<metodo>)} of the bean annotated
	 * {@code @Service(<funzione>)} with the FUN, and answers its table, tree, feedback or HTM as
	 * XML. An unknown service or function, or a function that gives nothing, answers the empty
	 * document.
	 */
	public String manageInternalService(TelbetixAdapterService service, FUN fun, String uuid) throws Exception {
		String code = fun.getFunzione().trim();
		String function = fun.getMetodo().trim();
		for (Bean<?> bean : beanManager.getBeans(Object.class, Any.Literal.INSTANCE)) {
			Service annotation = bean.getBeanClass().getAnnotation(Service.class);
			if (annotation == null || !annotation.value().equals(code)) {
				continue;
			}
			for (Method method : bean.getBeanClass().getMethods()) {
				Function functionAnnotation = method.getAnnotation(Function.class);
				if (functionAnnotation != null && functionAnnotation.value().equals(function)) {
					CreationalContext<?> context = beanManager.createCreationalContext(bean);
					try {
						return toXml(method.invoke(beanManager.getReference(bean, bean.getBeanClass(), context), fun), fun);
					} finally {
						context.release();
					}
				}
			}
		}
		service.logInfo("Fun " + code + " " + function + " not supported!");
		return xmlUtils.getXmlNull(xmlUtils.ENCODING);
	}

	/**
	 * Runs the FUN on the host through AS400-CONNECTOR; its lists of A37/A38 sections are cut to the
	 * plug-ins registered at the hub.
	 */
	public String manageASFun(TelbetixAdapterService service, FUN fun) {
		return funUtils.getXmlFunFromAS(service, fun.toString(), service.getAxxServiceList("A37.LIST"),
				service.getAxxServiceList("A38.LIST"));
	}

	private String toXml(Object result, FUN fun) {
		if (result instanceof TelbetixTable) {
			return transformer.TelbetixTableToXml((TelbetixTable) result, fun);
		}
		if (result instanceof TelbetixTreeNode) {
			return transformer.TelbetixTreeToXML((TelbetixTreeNode) result, fun);
		}
		if (result instanceof FBKData) {
			return transformer.FBKToXml((FBKData) result, fun);
		}
		if (result instanceof TelbetixHtm) {
			return transformer.HtmToXml((TelbetixHtm) result, fun);
		}
		return xmlUtils.getXmlNull(xmlUtils.ENCODING);
	}
}
