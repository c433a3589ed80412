<#-- The log entry of a failed action (action.exception.ActionExceptionHandler). -->
Action exception [${id!}] ${message!} (type ${type!}, ref ${refId!}) at ${datetime!}
Action: ${actionId!}, user: ${loginId!"(not logged in)"}<#if referenceInfo??>, reference: ${referenceInfo.objectType!}/${referenceInfo.objectId!}/${referenceInfo.objectVersion!}</#if>
Description: ${description!}
<#-- the context values, without passwords -->
<#if actionContextMap??>Context: <#list actionContextMap?keys?sort?filter(k -> !k?lower_case?contains("password")) as key>${key}=${actionContextMap[key]!}<#sep>, </#list>
</#if>
${stackTrace!}
