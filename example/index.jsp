<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib prefix="flex" uri="urn:com.ralnoro.taglib.flex" %>
<%-- Stand-in for the sign-in service: ?user=NAME&userid=ID signs that user in for this session. --%>
<%
	if (request.getParameter("user") != null)
	{
		session.setAttribute("waf_security", new com.ralnoro.svcs.authentication.client.SecurityContext(
				request.getParameter("user"), request.getParameter("userid")));
	}
%>
<!DOCTYPE html>
<html>
<head>
	<title>Flex application</title>
</head>
<body>
<flex:application swf="Main" baseSwfPath="flex/" width="800" height="600" flashvars="mode=demo&page=start">
	<flex:attribute name="allowFullScreen" value="true"/>
	<flex:attribute name="tabIndex" value="1" quote="false"/>
</flex:application>
</body>
</html>
